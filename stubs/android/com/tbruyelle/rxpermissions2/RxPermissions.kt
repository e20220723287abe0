// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2, not served): asks for permissions through a headless fragment.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class RxPermissions(private val activity: FragmentActivity) {

    /** Emits true once every permission is granted, false when any is denied. */
    fun request(vararg permissions: String): Observable<Boolean> {
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            return Observable.just(true)
        }
        val fragment = PermissionsFragment()
        activity.supportFragmentManager.beginTransaction().add(fragment, "RxPermissions").commitNow()
        // Asks at once, when request() is called, not on subscription as RxPermissions does, and
        // adds a new fragment on every call.
        fragment.requestPermissions(permissions, 42)
        return fragment.result
    }

    class PermissionsFragment : Fragment() {
        val result: PublishSubject<Boolean> = PublishSubject.create()

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            result.onNext(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
        }
    }
}
