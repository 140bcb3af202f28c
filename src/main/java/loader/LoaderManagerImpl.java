/*
 * Implements LoaderManager by pairing the owner object with a LoaderViewModel fetched from the
 * given store; destroy goes to the view model, which keeps loader entries in a SparseObjectArray.
 */
package loader;

import androidx.lifecycle.f_2;
import androidx.lifecycle.m_2;
import androidx.lifecycle.n_2;
import androidx.lifecycle.o_2;

import collection.SparseObjectArray;

import debug.ClassTags;

import internal.LoaderEntries;

public class LoaderManagerImpl extends LoaderManager {
   public final f_2 lifecycleOwner;
   public final LoaderManagerImpl.LoaderViewModel viewModel;

   public LoaderManagerImpl(f_2 lifecycleOwner, o_2 store) {
      this.lifecycleOwner = lifecycleOwner;
      this.viewModel = LoaderManagerImpl.LoaderViewModel.getInstance(store);
   }

   @Override
   public void destroy() {
      this.viewModel.destroyAllLoaders();
   }

   @Override
   public String toString() {
      // Builds LoaderManager{ followed by this object's identity hash in hex, " in ", and a short
      // class tag of the owner.
      StringBuilder sb = new StringBuilder(128);
      sb.append("LoaderManager{");
      sb.append(Integer.toHexString(System.identityHashCode(this)));
      sb.append(" in ");
      ClassTags.appendShortClassTag(this.lifecycleOwner, sb);
      sb.append("}}");
      return sb.toString();
   }

   public static class LoaderViewModel extends m_2 {
      /**
       * Creates a fresh LoaderViewModel whatever class is requested.
       */
      public static final n_2.a_2 FACTORY = new n_2.a_2() {
         @Override
         public m_2 a(Class cls) {
            return new LoaderManagerImpl.LoaderViewModel();
         }
      };
      public boolean creatingLoader = false;
      public SparseObjectArray loaders = new SparseObjectArray();

      /**
       * Casts to LoaderViewModel whatever n_2's a returns for this class when built with the store
       * and FACTORY.
       */
      public static LoaderManagerImpl.LoaderViewModel getInstance(o_2 viewModelStore) {
         return (LoaderManagerImpl.LoaderViewModel)(new n_2(viewModelStore, FACTORY)).a(LoaderManagerImpl.LoaderViewModel.class);
      }

      /**
       * Returns normally only while no loader entries are stored.
       */
      public void destroyAllLoaders() {
         // Any stored loader entry ends in an error
         if (this.loaders.size() > 0) {
            LoaderEntries.check(this.loaders.valueAt(0));
            throw null;
         }
      }
   }
}
