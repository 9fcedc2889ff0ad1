/*
 * Resolves a class by category and name, trying the package BaseKit reports before the fixed
 * superapp package.
 */
package net.jalsavo.superapp;

import net.jalsavo.baseapp.BaseAppDelegate;
import net.jalsavo.basekit.BaseKit;

public class SuperAppDelegate extends BaseAppDelegate
{
    @Override
    public Class getClassForName(String category, String className)
    {
        // 個別のアプリフォルダにあるクラスを優先的に探す
        Class c = BaseKit.getClassFromString(BaseKit.getPackageName(), category, className);
        if (c != null)
            return c;

        // Reached only when the first lookup returns null; this result is returned unchecked.
        c = BaseKit.getClassFromString("net.jalsavo.superapp", category, className);
        return c;
    }
}
