package net.jalsavo.sbml;

/*
 * Stands in for the native methods of ImageRegistry in the native library libsbml: it keeps the
 * registered file names and chooses the file for a name among its variants on disk.
 *
 * Variant names as this stand-in reads them, for a request "dir/name.png" (or "dir/name"):
 *   dir/name.png, dir/name@2x.png (scale 2, also @3x ...), dir/name@m.png (a density's, as the
 *   resource loaders write the images they keep: l, m, h, x, u), dir/name~CODES.png and
 *   dir/name~CODES@2x.png, where CODES are up to five characters matched slot by slot against
 *   the suffix [screen size, aspect, orientation, page sides, density]; 'u', '0' and '_' match
 *   anything. The variant with the most matching slots wins, then the scale nearest the density.
 */
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(ImageRegistry.class)
public class ShadowImageRegistry {

    static final class Registry {
        final CopyOnWriteArrayList<String> fileNames = new CopyOnWriteArrayList<>();
    }

    @Implementation
    protected long nativeCreateImageRegistry(String[] screenNames) {
        return SbmlEngine.register(new Registry());
    }

    @Implementation
    protected void nativeAddFileName(long nativeImageRegistry, String fileName) {
        Registry registry = SbmlEngine.get(nativeImageRegistry, Registry.class);
        if (registry != null && fileName != null && !registry.fileNames.contains(fileName))
            registry.fileNames.add(fileName);
    }

    @Implementation
    protected void nativeDisposeImageRegistry(long nativeImageRegistry) {
        SbmlEngine.release(nativeImageRegistry);
    }

    @Implementation
    protected ImageSpec nativeSelectImage(long nativeImageRegistry, String fileName, char[] classNames) {
        Registry registry = SbmlEngine.get(nativeImageRegistry, Registry.class);
        if (registry == null || fileName == null)
            return null;
        return select(new ArrayList<>(registry.fileNames), fileName, classNames != null ? classNames : new char[0]);
    }

    static ImageSpec select(ArrayList<String> fileNames, String request, char[] suffix) {
        int slash = request.lastIndexOf('/');
        String dir = request.substring(0, slash + 1);
        String base = request.substring(slash + 1);
        int dot = base.lastIndexOf('.');
        String stem = dot > 0 ? base.substring(0, dot) : base;
        String ext = dot > 0 ? base.substring(dot + 1).toLowerCase() : null;
        float wanted = densityScale(suffix.length > 4 ? suffix[4] : 0);

        String bestName = null;
        float bestScale = 1.0f;
        int bestScore = -1;
        for (String candidate : fileNames) {
            if (!candidate.startsWith(dir) || candidate.indexOf('/', dir.length()) >= 0)
                continue;
            String name = candidate.substring(dir.length());
            int cdot = name.lastIndexOf('.');
            if (cdot <= 0)
                continue;
            String cext = name.substring(cdot + 1).toLowerCase();
            if (ext != null && !ext.equals(cext))
                continue;
            String cstem = name.substring(0, cdot);
            float scale = 1.0f;
            int at = cstem.lastIndexOf('@');
            if (at > 0 && at == cstem.length() - 2) {
                scale = densityScale(cstem.charAt(at + 1));
                cstem = cstem.substring(0, at);
            }
            else if (at > 0 && cstem.endsWith("x")) {
                try {
                    scale = Float.parseFloat(cstem.substring(at + 1, cstem.length() - 1));
                    cstem = cstem.substring(0, at);
                } catch (NumberFormatException e) {
                    scale = 1.0f;
                }
            }
            int score;
            if (cstem.equals(stem)) {
                score = 0;
            }
            else if (cstem.startsWith(stem + "~")) {
                String codes = cstem.substring(stem.length() + 1);
                score = 0;
                for (int i = 0; i < codes.length() && score >= 0; i++) {
                    char c = codes.charAt(i);
                    if (c == 'u' || c == '0' || c == '_')
                        continue;
                    if (i < suffix.length && suffix[i] == c)
                        score++;
                    else
                        score = -1;
                }
                if (score < 0)
                    continue;
            }
            else {
                continue;
            }
            if (score > bestScore || (score == bestScore && Math.abs(scale - wanted) < Math.abs(bestScale - wanted))) {
                bestName = candidate;
                bestScale = scale;
                bestScore = score;
            }
        }
        return bestName != null ? new ImageSpec(bestName, bestScale) : null;
    }

    static float densityScale(char density) {
        switch (density) {
            case 'l': return 0.75f;
            case 'm': return 1.0f;
            case 'h': return 1.5f;
            case 'x': return 2.0f;
            case 'u': return 3.0f;
            default: return 1.0f;
        }
    }
}
