package app.main.text;

import android.text.TextUtils;

import com.appyet.context.ApplicationContext;
import com.hovatek.mobile.R;

public class ModuleNameFormatter {

    /**
     * The module's name as a title: trimmed, or the app's name when it has none.
     */
    public static String format(ApplicationContext context, String name) {
        if (name == null || TextUtils.isEmpty(name.trim())) {
            return context.getString(R.string.app_name);
        }
        return name.trim();
    }
}
