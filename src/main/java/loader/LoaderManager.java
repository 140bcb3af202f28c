/*
 * Abstract loader manager; create builds a LoaderManagerImpl for the given owner.
 */
package loader;

import androidx.lifecycle.f_2;
import androidx.lifecycle.p_2;

public abstract class LoaderManager {
   public static LoaderManager create(f_2 owner) {
      return new LoaderManagerImpl(owner, ((p_2)owner).b());
   }

   public abstract void destroy();
}
