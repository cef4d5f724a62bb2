package res;

import android.content.res.Resources;

import androidx.core.content.res.ResourcesCompat;

/**
 * Colours read the same way on every API level.
 */
public class ResourcesHelper {

    private ResourcesHelper() {
    }

    public static int getColor(Resources resources, int id, Resources.Theme theme) {
        return ResourcesCompat.getColor(resources, id, theme);
    }
}
