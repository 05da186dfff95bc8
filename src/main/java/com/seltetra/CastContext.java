/*
 * Keeps one shared CastContext whose options provider is created by reflection from the class name
 * stored in the app manifest's meta-data; getAppid reads the receiver app id from that provider.
 * Session queries pass straight through to the CastSessionManager singleton. The remaining methods
 * check, on Android 6.0 and later, whether device location is switched on, and if not they show a
 * dialog that opens the system location settings. getSharedInstance (or
 * registerCastOptionProvider) must run before getAppid, because both of them are what set
 * mOptionsProvider.
 */
package com.seltetra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.TextView;

import com.seltetra.remote.CastSession;
import com.seltetra.remote.CastSessionManager;
import com.seltetra.utils.PermissionUtils;

import java.lang.reflect.Field;

public class CastContext {

    /**
     * Application context from the most recent getSharedInstance call; it is replaced on every
     * call, not only the first.
     */
    private Context mContext;
    /**
     * Set reflectively in getSharedInstance from manifest meta-data, or replaced by
     * registerCastOptionProvider; stays null if neither succeeds.
     */
    OptionsProvider mOptionsProvider;
    /**
     * Lazily created singleton; every getSharedInstance call after the first reuses it.
     */
    static CastContext sCastContext;


    public Context getContext() {
        return mContext;
    }


    /**
     * Builds a fresh CastOptions on each call and returns its appId, so a provider must already be
     * set; an id never given to the options builder comes back as null.
     */
    public String getAppid() {
        return mOptionsProvider.getCastOptions(mContext).appId;
    }

   /**
    * Only the first call creates the instance and resolves the provider, and lookup failures are
    * only printed, so a failed lookup is not retried later; register a provider explicitly in that
    * case. Every call then stores the caller's application context.
    */
   public static CastContext getSharedInstance(Context context) {
        if(sCastContext == null) {
            sCastContext = new CastContext();

            try {
                // GET_META_DATA is required for ai.metaData to be populated with the manifest's
                // meta-data entries.
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
               String castOptionsProvider = ai.metaData.getString("com.seltetra.android.cast.sdk.OPTIONS_PROVIDER_CLASS_NAME");

                // The named class is loaded and built with its no-argument constructor, and the
                // result is cast to OptionsProvider.
                Class provider = Class.forName(castOptionsProvider);
                sCastContext.mOptionsProvider = (OptionsProvider)provider.newInstance();

            } catch (PackageManager.NameNotFoundException e) {
                // Each catch only prints the stack trace; the instance is kept without a provider,
                // and getAppid cannot work until registerCastOptionProvider is called.
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }

       // Storing the application context rather than the passed one keeps the singleton from
       // holding on to an Activity.
       sCastContext.mContext = context.getApplicationContext();
       return sCastContext;
    }

    /**
     * Replaces any provider found through the manifest; later getAppid calls read from this one.
     */
    public void registerCastOptionProvider(OptionsProvider castOptionProvider) {
        this.mOptionsProvider = castOptionProvider;
    }

    /**
     * CastContext keeps no session state itself; this and getCastSessionManager both go to
     * CastSessionManager.getInstance().
     */
    public CastSession getCurrentCastSession() {
        return CastSessionManager.getInstance().getCurrentCastSession();
    }

    public CastSessionManager getCastSessionManager() {
        return CastSessionManager.getInstance();
    }


    /**
     * GPS开关检查
     */
    public boolean isLocationEnabled(Context context) {
        // A missing setting reads as 0, which is LOCATION_MODE_OFF, so it counts as disabled; any
        // other mode, such as battery-saving, counts as enabled.
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, 0) != Settings.Secure.LOCATION_MODE_OFF;
    }


    /**
     * Starts the permission request first, handing PermissionUtils the mPermissionGrant callback,
     * and then shows the same location prompt as checkLocationSwitch(Activity) when location is
     * off.
     */
    public void checkPermission(final Activity activity) {
        PermissionUtils.requestMultiPermissions(activity, mPermissionGrant);

        // The location prompt is skipped entirely below API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!isLocationEnabled(activity)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle("Notice")
                        .setMessage("Application need you open GPS.")
                        .setPositiveButton("Open GPS", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (activity != null) {
                                    final Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    // NEW_TASK lets the settings screen start in its own task.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    try {
                                        activity.startActivity(intent);
                                    } catch (ActivityNotFoundException ex) {
                                        // If no activity handles the location settings screen, the
                                        // general settings screen is tried; if that also fails,
                                        // the exception is swallowed and the click does nothing.
                                        intent.setAction(Settings.ACTION_SETTINGS);
                                        try {
                                            activity.startActivity(intent);
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            }
                        })
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            // Does nothing itself; the dialog closes on the button press.
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                builder.create().show();
            }
        }
    }


    /**
     * Same prompt as checkLocationSwitch(Activity), but the title and message text are drawn in
     * the given color.
     */
    public void checkLocationSwitch(final Activity activity, int color) {
        // GPS开关检测（6.0以上的系统需要）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!isLocationEnabled(activity)) {
                AlertDialog alertDialog = new AlertDialog.Builder(activity)
                        .setTitle("Notice")
                        .setMessage("Application need you open GPS.")
                        .setPositiveButton("Open GPS", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (activity != null) {
                                    final Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    try {
                                        activity.startActivity(intent);
                                    } catch (ActivityNotFoundException ex) {
                                        intent.setAction(Settings.ACTION_SETTINGS);
                                        try {
                                            activity.startActivity(intent);
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            }
                        })
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).create();

                alertDialog.show();

                // Reads AlertDialog's private mAlert controller and its mTitleView and
                // mMessageView fields by reflection, after show(). If a field name is absent,
                // NoSuchFieldException is printed and the dialog keeps its default colors.
                try {
                    //mAlert
                    Field mAlert = AlertDialog.class.getDeclaredField("mAlert");
                    mAlert.setAccessible(true);
                    Object mAlertController = mAlert.get(alertDialog);
                    //mTitleView
                    Field mTitle = mAlertController.getClass().getDeclaredField("mTitleView");
                    mTitle.setAccessible(true);
                    TextView mTitleView = (TextView) mTitle.get(mAlertController);
                    mTitleView.setTextColor(color);
                    //mMessageView
                    Field mMessage = mAlertController.getClass().getDeclaredField("mMessageView");
                    mMessage.setAccessible(true);
                    TextView mMessageView = (TextView) mMessage.get(mAlertController);
                    mMessageView.setTextColor(color);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Location prompt only, with no permission request and no recoloring.
     */
    public void checkLocationSwitch(final Activity activity) {
        // GPS开关检测（6.0以上的系统需要）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!isLocationEnabled(activity)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle("Notice")
                        .setMessage("Application need you open GPS.")
                        .setPositiveButton("Open GPS", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (activity != null) {
                                    final Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    try {
                                        activity.startActivity(intent);
                                    } catch (ActivityNotFoundException ex) {
                                        intent.setAction(Settings.ACTION_SETTINGS);
                                        try {
                                            activity.startActivity(intent);
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            }
                        })

                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                builder.create().show();
            }
        }
    }

    /**
     * Callback given to PermissionUtils.requestMultiPermissions from checkPermission; a granted
     * request code causes no action here.
     */
    private PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {

        }
    };
}
