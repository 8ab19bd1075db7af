// Replacement for RxBus2's subscription keeper (com.michaelflisar.rxbus2.rx), which no registry serves: the
// subscriptions of each owner, disposed together. Written from the app's calls.
package com.michaelflisar.rxbus2.rx

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

object RxDisposableManager {
    private val disposables = HashMap<Any, CompositeDisposable>()

    @JvmStatic
    fun addDisposable(owner: Any, disposable: Disposable) {
        disposables.getOrPut(owner) { CompositeDisposable() }.add(disposable)
    }

    @JvmStatic
    fun unsubscribe(owner: Any) {
        disposables.remove(owner)?.dispose()
    }
}
