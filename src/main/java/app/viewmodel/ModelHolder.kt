/*
 * Looks up view models by key in a given ViewModelStore and creates them with the given factory
 * when the key is absent. The second constructor instead uses the object only to carry an item and
 * its image handler.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

/**
 * Finds or creates view models in an activity's store (app.util5.TaggedHandler kind 6). Used as an
 * image holder too (the other TaggedHandler image kinds): [details] is the shown item and
 * [imageHandler] the handler of its image view.
 */
class ModelHolder(
    @JvmField val store: ViewModelStore?,
    @JvmField val factory: ViewModelProvider.Factory?,
    @JvmField val extras: CreationExtras?
) {
    @JvmField
    var details: Any? = null

    @JvmField
    var imageHandler: Any? = null

    /**
     * Leaves store and factory null, so getViewModel on a holder built this way fails with a
     * NullPointerException at the !! checks.
     */
    constructor(details: Any?, imageHandler: Any?) : this(null, null, null) {
        this.details = details
        this.imageHandler = imageHandler
    }

    /** The model of the class stored under the key, created with the factory when missing. */
    fun getViewModel(modelClass: KClass<*>, key: String): ViewModel {
        @Suppress("UNCHECKED_CAST")
        val type = modelClass.java as Class<ViewModel>
        // Null extras fall back to CreationExtras.Empty.
        return ViewModelProvider(store!!, factory!!, extras ?: CreationExtras.Empty).get(key, type)
    }
}
