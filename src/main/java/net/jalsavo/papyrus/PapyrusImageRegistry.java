/*
 * Picks the best image file for a resource name from a list of file names, using a five-character
 * suffix that describes the device. The constructor stores the base path, fills the sbml
 * ImageRegistry from enumerateImageFiles, and records screen size, aspect ratio and density.
 * selectImageNamed fills in orientation and resolution for each request.
 */
package net.jalsavo.papyrus;

import android.util.DisplayMetrics;

import java.util.ArrayList;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.sbml.ImageRegistry;
import net.jalsavo.sbml.ImageSpec;

public abstract class PapyrusImageRegistry
{
    private static ArrayList<String> sAvailableExtensions =
            NSArray.getArrayWithObjects(new String[] { "jpg", "jpeg", "png", "gif" });

    protected String mBasePath;
    protected ImageRegistry mImpl;
    private final char[] mTargetSuffix = new char[5];

    public static ArrayList<String> getAvailableExtensions()
    {
        return sAvailableExtensions;
    }

    public PapyrusImageRegistry(String basePath)
    {
        // Set before initImageList so an enumerateImageFiles override can call getBasePath, though
        // that override runs before the subclass's own fields are initialised.
        mBasePath = basePath;
        mImpl = new ImageRegistry(new String[0]);

        initImageList();
        initTargetSuffix();
    }

    public void addFileName(String fileName) {
        mImpl.addFileName(fileName);
    }

    public ArrayList<String> enumerateImageFiles()
    {
        // The base class returns no files, so the registry starts empty unless a subclass
        // overrides this or addFileName is called.
        return new ArrayList<String>();
    }

    public String getBasePath() {
        return mBasePath;
    }

    public void initImageList()
    {
        ArrayList<String> fileNames = enumerateImageFiles();
        for (String fileName : fileNames) {
            mImpl.addFileName(fileName);
        }
    }

    public void initTargetSuffix()
    {
        DisplayMetrics dm = BaseKit.getDisplayMetrics();
        UIImage.Suffix suffix = new UIImage.Suffix(dm);

        mTargetSuffix[0] = suffix.screenSize;
        mTargetSuffix[1] = suffix.aspectRatio;
        mTargetSuffix[4] = suffix.displayDensity;
    }

    public PapyrusImageSpec selectImageNamed(String resourceName, boolean landscape, boolean hiRes)
    {
        // Works on a copy so the per-call slots 2 and 3 never leak into the shared template, and
        // returns null when nothing matches.
        char[] imageSuffix = mTargetSuffix.clone();
        imageSuffix[2] = landscape ? 'l' : 'p';
        imageSuffix[3] = hiRes  ? '2' : '1';

        ImageSpec spec = mImpl.selectImage(resourceName, imageSuffix);
        return (spec != null) ? new PapyrusImageSpec(spec) : null;
    }
}
