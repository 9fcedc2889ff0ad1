/*
 * Copies the file name and scale from an sbml ImageSpec into public fields.
 */
package net.jalsavo.papyrus;

import net.jalsavo.sbml.ImageSpec;

public class PapyrusImageSpec
{
    public String fileName;
    public float scale;

    public PapyrusImageSpec(ImageSpec spec)
    {
        fileName = spec.fileName;
        scale = spec.scale;
    }
}
