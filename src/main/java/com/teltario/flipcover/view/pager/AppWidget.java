/*
 * Hosts an app widget as a pager page. initWidgetId records the provider and looks for an id
 * already bound to the host with the same provider and host category. getAppView allocates and
 * binds a new id when none is set; otherwise it pushes the category options once and then creates
 * the host view. Any exception or missing provider info gives the null_view_layout placeholder, so
 * getAppView never returns null.
 */
package com.teltario.flipcover.view.pager;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.teltario.flipcover.R;
import com.teltario.flipcover.util.Log;

public class AppWidget extends AppBase{

    static final String TAG = AppWidget.class.getName();
    private AppWidgetHost appWidgetHost;

    /**
     * -1 means no id yet; getAppView treats any value of 0 or less as unallocated.
     */
    private int widgetId = -1;
    private int category;
    private Bundle options;
    /**
     * Ensures options are pushed only once per instance for an id found by initWidgetId.
     */
    private boolean first = true;

    public AppWidget(AppWidgetHost host) {
        this(null, 10016, host);
    }

    public AppWidget(String _tag, AppWidgetHost host) {
        this(_tag, 10016, host);
    }

    public AppWidget(String _tag, int _category, AppWidgetHost host) {
        super(_tag);
        type = 1;
        category = _category;
        appWidgetHost = host;
        options = new Bundle();
        // The category travels in the options bundle both when binding and when updating an
        // existing id.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, _category);
    }

    public String pkgName;
    public String providerName;

    @SuppressLint("InflateParams")
    @Override
    protected View getAppView(Context context) {
        View v = null;
        try {
            AppWidgetManager awm = AppWidgetManager.getInstance(context);
            if(widgetId <= 0) {
                allocateAppWidgetId(awm);
            } else if (first) {
                awm.updateAppWidgetOptions(widgetId, options);
                Log.e(TAG, "updateAppWidgetOptions widgetId = " + widgetId);
                first = false;
            }
            AppWidgetProviderInfo appWidgetInfo = awm.getAppWidgetInfo(widgetId);
            if(appWidgetInfo != null) {
                // The page category is OR-ed into the provider info before the host view is
                // created from it.
                appWidgetInfo.widgetCategory |= category;
                v = appWidgetHost.createView(context, widgetId, appWidgetInfo);
                v.setTag(tag);
                v.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.e(TAG, e);
        }
        if(v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.null_view_layout, null);
        }
        return v;
    }

    private void allocateAppWidgetId(AppWidgetManager awm) {
        try {
            // A RuntimeException from allocation or binding is logged, and the id is given back so
            // the next view allocates and binds again. getAppView then falls back to the placeholder.
            widgetId = appWidgetHost.allocateAppWidgetId();
            awm.bindAppWidgetId(widgetId, new ComponentName(pkgName, providerName), options);
            Log.e(TAG, "allocateAppWidgetId widgetId = " + widgetId);
        } catch (RuntimeException ex) {
            Log.e(TAG, "bindAppWidgetIdIfAllowed RemoteException: " + ex.getMessage());
            appWidgetHost.deleteAppWidgetId(widgetId);
            widgetId = -1;
        }
    }

    public void initWidgetId(Context context, String pkg, String cls) {
        if (appWidgetHost == null || pkg == null || cls == null) return;
        pkgName = pkg;
        providerName = cls;
        // A stored id is looked up only for shown pages; otherwise widgetId keeps its value and
        // getAppView allocates one.
        shown = checkPackage(context, pkg);
        if (shown) {
            widgetId = checkHasWidgetId(context, pkg, cls);
        }
    }

    /**
     * Scans the host's bound ids and returns the first whose provider matches pkg and cls and
     * whose stored host category equals this page's category, or -1 if none matches.
     */
    private int checkHasWidgetId(Context context, String pkg, String cls) {
        int result = -1;
        Log.e(TAG, "checkHasWidgetId pkg = " + pkg + ", cls = " + cls);
        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        int[] appWidgetIdsBoundToHost = appWidgetHost.getAppWidgetIds();
        if(appWidgetIdsBoundToHost != null && appWidgetIdsBoundToHost.length > 0) {
            for (int i = 0; i < appWidgetIdsBoundToHost.length; i++) {
                AppWidgetProviderInfo info = awm.getAppWidgetInfo(appWidgetIdsBoundToHost[i]);
                if(info != null) {
                    ComponentName cpm = info.provider;
                    if(cpm != null) {
                        Log.e(TAG, "appWidgetIdsBoundToHost[" + i + "] = " + appWidgetIdsBoundToHost[i]
                                + ", AppWidgetProviderInfo = "  + info.widgetCategory
                                + ", ComponentName = " + cpm.flattenToString());
                        if(pkg.equals(cpm.getPackageName()) && cls.equals(cpm.getClassName())) {
                            Bundle bundle = awm.getAppWidgetOptions(appWidgetIdsBoundToHost[i]);
                            // A missing options bundle or key counts as category 10016, the same
                            // default the short constructors use.
                            int cate = bundle == null ? 10016 :
                                    bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, 10016);
                            Log.e(TAG, "checkHasWidgetId cate = " + cate);
                            if(cate == category) {
                                result = appWidgetIdsBoundToHost[i];
                                break;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }
}
