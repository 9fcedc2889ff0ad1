package net.jalsavo.basekit;

import androidx.core.app.NotificationCompat;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class NotificationBuilderUtils {

    /**
     * Any failure to find or set the field is swallowed, and the builder's actions stay as they
     * were.
     */
    public static void clearActions(NotificationCompat.Builder builder) {
        // replace the builder's action list with an empty one via reflection
        try {
            Field f = builder.getClass().getDeclaredField("mActions");
            f.setAccessible(true);
            f.set(builder, new ArrayList<>());
        }
        catch (Exception e) {

        }
    }
}
