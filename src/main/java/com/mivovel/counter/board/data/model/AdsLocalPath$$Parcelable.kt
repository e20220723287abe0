/*
 * Lets an AdsLocalPath pass through an Android Parcel by writing its paths list of strings and
 * building a new instance from them on read. writeToParcel and CREATOR each start a fresh
 * IdentityCollection. The static write and read take the collection as a parameter, so a caller
 * that serializes an enclosing object can share one. The collection gives each instance an integer
 * key, so an object met twice is written in full once and afterwards only by key.
 */
package com.mivovel.counter.board.data.model

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `AdsLocalPath$$Parcelable` : Parcelable, ParcelWrapper<AdsLocalPath> {

    private val adsLocalPath: AdsLocalPath

    constructor(adsLocalPath: AdsLocalPath) {
        this.adsLocalPath = adsLocalPath
    }

    override fun getParcel(): AdsLocalPath {
        return adsLocalPath
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        write(adsLocalPath, parcel, i, IdentityCollection())
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<`AdsLocalPath$$Parcelable`> = object : Parcelable.Creator<`AdsLocalPath$$Parcelable`> {

            override fun createFromParcel(`in`: Parcel?): `AdsLocalPath$$Parcelable` {
                // The non-null assertion throws if the framework hands over a null Parcel.
                return `AdsLocalPath$$Parcelable`(read(`in`!!, IdentityCollection()))
            }

            override fun newArray(size: Int): Array<`AdsLocalPath$$Parcelable`?> {
                return arrayOfNulls(size)
            }

        }

        @JvmStatic
        fun write(adsLocalPath: AdsLocalPath, parcel: Parcel, i: Int, identityCollection: IdentityCollection) {
            val reference = identityCollection.getKey(adsLocalPath)
            if (reference != -1) {
                parcel.writeInt(reference)
            } else {
                parcel.writeInt(identityCollection.put(adsLocalPath))
                // The field is reached through InjectionUtil by the name "paths", so that string
                // must match the field declared in AdsLocalPath.
                if (InjectionUtil.getField(InjectionUtil.GenericType<List<String>>(), com.mivovel.counter.board.data.model.AdsLocalPath::class.java, adsLocalPath, "paths") == null) {
                    // -1 stands for a null list, which keeps it distinct from an empty list
                    // written as size 0.
                    parcel.writeInt(-1)
                } else {
                    parcel.writeInt(InjectionUtil.getField(InjectionUtil.GenericType<List<String>>(), com.mivovel.counter.board.data.model.AdsLocalPath::class.java, adsLocalPath, "paths").size)
                    for (entry in InjectionUtil.getField(InjectionUtil.GenericType<List<String>>(), com.mivovel.counter.board.data.model.AdsLocalPath::class.java, adsLocalPath, "paths")) {
                        parcel.writeString(entry)
                    }
                }
            }
        }

        @JvmStatic
        fun read(parcel: Parcel, identityCollection: IdentityCollection): AdsLocalPath {
            val reference = parcel.readInt()
            if (identityCollection.containsKey(reference)) {
                // A key that is still only reserved belongs to an object whose read has not
                // finished, so returning it would hand back a half-built instance.
                if (identityCollection.isReserved(reference)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }
                return identityCollection.get(reference) as AdsLocalPath
            }
            // The empty instance is registered before its fields are read, and registered again
            // under the parcel's key once filled.
            val id = identityCollection.reserve()
            val adsLocalPath = AdsLocalPath()
            identityCollection.put(id, adsLocalPath)
            var paths: MutableList<String?>? = null
            val size0 = parcel.readInt()
            // Any negative size restores null, while 0 gives an empty list and the loop below runs
            // zero times.
            if (size0 < 0) {
                paths = null
            } else {
                paths = ArrayList<String?>(size0)
                for (i1 in 0..size0 - 1) {
                    paths.add(parcel.readString())
                }
            }
            InjectionUtil.setField(com.mivovel.counter.board.data.model.AdsLocalPath::class.java, adsLocalPath, "paths", paths)
            identityCollection.put(reference, adsLocalPath)
            return adsLocalPath
        }
    }

}
