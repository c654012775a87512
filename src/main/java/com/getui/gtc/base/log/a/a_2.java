/*
 * Decides whether debug logging is on by reading a boolean key from a properties file named after
 * the package. The key is sdk.debug unless it is changed through a, and the file is read from the
 * app's assets and from three file locations. The constructor loads the flags once, and calling a
 * again with a different key reloads them. isLoggable accepts only priorities whose upper nibble
 * is 0x00 or 0x20, and then needs either flag to be true. log strips any upper nibble before
 * handing the message to the wrapped formatter.
 */
package com.getui.gtc.base.log.a;

import android.content.Context;

import com.getui.gtc.base.GtcProvider;
import com.getui.gtc.base.log.ILogController;
import com.getui.gtc.base.log.ILogFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * config by property file
 */
public final class a_2 implements ILogController {
    private Context context;
    private ILogFormatter formatter;
    private String debugKey = "sdk.debug";
    private boolean assetsDebug, filesDebug;

    public a_2(Context context, ILogFormatter iLogFormatter) {
        // The application context is kept so that an Activity passed in is not retained.
        this.context = context.getApplicationContext();
        formatter = com.getui.gtc.base.log.e.a_2.a(iLogFormatter);
        // The flags are loaded now, so isLoggable gives a result straight after construction.
        a(debugKey);
    }

    /**
     * assetsDebug comes from the assets file, and filesDebug comes from the three file copies. A
     * missing file or key counts as false. Any read that fails keeps the flag's value from an
     * earlier call.
     */
    public final void a(String property) {
        debugKey = property;
        InputStream inputStream = null;

        try {
            inputStream = context.getAssets().open(context.getPackageName() + ".properties");
            Properties props = new Properties();
            props.load(inputStream);

            // parseBoolean accepts "true" in any letter case; any other text, such as "yes" or
            // "1", is false.
            assetsDebug = Boolean.parseBoolean(props.getProperty(debugKey, "false"));
        } catch (Throwable ignored) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        try {
            // This read assigns filesDebug where the later reads OR into it, so a successful load
            // here discards the earlier value of filesDebug.
            inputStream = new FileInputStream(new File(GtcProvider.getSdcardPath() + "/libs", context.getPackageName() + ".properties"));
            Properties prop = new Properties();
            prop.load(inputStream);
            filesDebug = Boolean.parseBoolean(prop.getProperty(debugKey, "false"));
        } catch (Throwable ignored) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        // If getExternalFilesDir returns null, the resulting exception lands in the catch, and
        // filesDebug keeps the value set by the read above.
        try {
            inputStream = new FileInputStream(context.getExternalFilesDir(null).getAbsolutePath() + "/" + context.getPackageName() + ".properties");
            Properties prop = new Properties();
            prop.load(inputStream);
            // OR-ing means one copy set to true is enough, and later copies cannot turn the flag
            // off.
            filesDebug |= Boolean.parseBoolean(prop.getProperty(debugKey, "false"));
        } catch (Throwable ignored) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        try {
            inputStream = new FileInputStream(context.getFilesDir().getAbsolutePath() + "/" + context.getPackageName() + ".properties");
            Properties prop = new Properties();
            prop.load(inputStream);
            filesDebug |= Boolean.parseBoolean(prop.getProperty(debugKey, "false"));
        } catch (Throwable ignored) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public final boolean isLoggable(int priority, String tag) {
        // For example, 0x23 gives type 0x20 and passes, while 0x13 gives 0x10 and is refused
        // before the flags are checked.
        int type = priority & 0xF0;
        if ((type != 0 && type != 32)) {
            return false;
        }

        return assetsDebug || filesDebug;
    }

    @Override
    public final void log(int priority, String tag, String message, Throwable e) {
        // For example, 0x23 becomes 3, while 0x05 is passed on unchanged.
        if ((priority & 0xF0) != 0) {
            priority = priority & 0xF;
        }
        formatter.log(priority, tag, message, e);
    }
}
