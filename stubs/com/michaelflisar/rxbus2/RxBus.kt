// Replacement for the RxBus2 event bus (com.michaelflisar.rxbus2), which no registry serves: a small bus on
// RxJava 2. Written from the app's calls.
package com.michaelflisar.rxbus2

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject

class RxBus private constructor() {
    private val subject = PublishSubject.create<Any>().toSerialized()

    fun send(event: Any) = subject.onNext(event)

    internal fun <T> observe(cls: Class<T>): Observable<T> = subject.ofType(cls)

    companion object {
        private val instance = RxBus()

        @JvmStatic
        fun get() = instance
    }
}

class RxBusBuilder<T> private constructor(private val cls: Class<T>) {
    fun subscribe(consumer: Consumer<T>): Disposable = RxBus.get().observe(cls).subscribe(consumer)

    companion object {
        @JvmStatic
        fun <T> create(cls: Class<T>) = RxBusBuilder(cls)
    }
}
