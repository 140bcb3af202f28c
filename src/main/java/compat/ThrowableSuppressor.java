/*
 * Attaches one throwable to another as suppressed, using Throwable.addSuppressed when the
 * reflectively read Android SDK level is at least 19 or unknown, and the superclass path
 * otherwise.
 */
package compat;

import app.exception.SuppressedExceptions;
import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.InvocationTargetException;

public class ThrowableSuppressor extends SuppressedExceptions {
   public static final class SdkVersion {
      public static final SdkVersion INSTANCE = new SdkVersion();
      // Android SDK level read reflectively; null when unavailable or not positive
      public static final Integer sdkInt;

      static {
         Integer result;

         try {
            // Reflection avoids a compile-time dependency on android.os.Build; any failure here
            // simply yields null.
            Object value = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
            if (value instanceof Integer) {
               result = (Integer)value;
            } else {
               result = null;
            }
         } catch (Throwable e) {
            result = null;
         }

         sdkInt = result != null && result > 0 ? result : null;
      }
   }

   @Override
   public void addSuppressed(Throwable cause, Throwable exception) throws IllegalAccessException, InvocationTargetException {
      Intrinsics.checkNotNullParameter(cause, "cause");
      Intrinsics.checkNotNullParameter(exception, "exception");
      if (this.isSdkAtLeast(19)) {
         cause.addSuppressed(exception);
      } else {
         super.addSuppressed(cause, exception);
      }

   }

   /**
    * An unknown level counts as new enough: sdkInt 18 gives false for 19 and routes to the
    * superclass, while null gives true.
    */
   public final boolean isSdkAtLeast(int targetSdk) {
      Integer sdkInt = SdkVersion.sdkInt;
      return sdkInt == null || sdkInt >= targetSdk;
   }
}
