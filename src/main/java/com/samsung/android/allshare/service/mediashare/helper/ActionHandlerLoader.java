/*
 * Reads the service's action_handlers XML resource and, for each ActionHandler element's name
 * attribute, loads a handler class by reflection, constructs it with the service and starts it at
 * once, in file order. Any failure is logged and rethrown, which stops the loading of later
 * handlers. The parser is closed however the loop ends.
 */
package com.samsung.android.allshare.service.mediashare.helper;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.samsung.android.allshare.framework.core.mediashare.data.common.DLog;
import com.samsung.android.allshare.service.mediashare.R;
import app.ipc.ActionServiceBase;
import service.base.ActionContext;
import service.base.BaseAction;

import java.lang.reflect.Constructor;

import org.xmlpull.v1.XmlPullParser;

public class ActionHandlerLoader {

    private static final String TAG = "ActionHandlerLoader";

    public static void loadHandlers(ActionServiceBase serviceManager) throws Resources.NotFoundException, ClassNotFoundException, Exception {
        XmlResourceParser parser = null;
        try {
            parser = serviceManager.getResources().getXml(R.xml.action_handlers);
            // next() also returns text and end-tag events, and getName() is null for text, hence
            // the null check below.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                String element = parser.getName();
                if (element != null) {
                    if (element.equals("ActionHandler")) {
                        if (element.equals("ActionHandler")) {
                            String packageName = "com.samsung.android.allshare.service.mediashare.handler.";
                            String handlerName = null;
                            // An ActionHandler end tag has the same name, but getAttributeCount()
                            // returns -1 for any event other than a start tag, so this loop runs
                            // only on the start tag and each element starts one handler.
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String attr_name = parser.getAttributeName(i);
                                if (attr_name != null) {
                                    if (attr_name.equals("name")) {
                                        handlerName = parser.getAttributeValue(i);
                                        handlerName = handlerName.trim();
                                        try {
                                            // The name attribute is trimmed and prefixed with the
                                            // handler package, so " Foo " loads ...handler.Foo.
                                            // The class needs a public constructor taking
                                            // ActionContext and must extend BaseAction.
                                            Class<?> handlerClass = Class.forName(packageName + handlerName);
                                            Constructor<?> handlerConstructor = handlerClass.getConstructor(new Class[] { ActionContext.class });
                                            // Constructor.newinstance -> Reflection API
                                            BaseAction action = (BaseAction) handlerConstructor.newInstance(new Object[] { serviceManager });
                                            action.startHandler();
                                        } catch (Exception e) {
                                            DLog.w(TAG, "loadHandlers", "initActionHandler  Exception", e);
                                            // Rethrowing stops the scan, so handlers started
                                            // before the failing one stay started and later ones
                                            // are never loaded.
                                            throw e;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The same exception is logged a second time here before leaving the method.
            DLog.w(TAG, "loadHandlers", "loadHandlers Exception2 ", e);
            throw e;
        } finally {
            // Runs on success and failure alike, so the resource parser is released either way.
            if (parser != null) {
                parser.close();
            }
        }
    }
}
