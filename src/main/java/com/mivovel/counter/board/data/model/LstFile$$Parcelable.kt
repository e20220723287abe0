/*
 * Lets an LstFile pass through an Android Parcel as a flat record of ints and strings with no
 * nested objects. writeToParcel and CREATOR each open a fresh IdentityCollection. The static write
 * and read accept a caller's collection, so they can also run inside a larger object's serializer.
 * The instance key goes first, so an LstFile met again in the same parcel is written as that key
 * alone.
 */
package com.mivovel.counter.board.data.model

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `LstFile$$Parcelable` : Parcelable, ParcelWrapper<LstFile> {

    private val lstFile: LstFile

    constructor(lstFile: LstFile) {
        this.lstFile = lstFile
    }

    override fun getParcel(): LstFile {
        return lstFile
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        write(lstFile, parcel, i, IdentityCollection())
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<`LstFile$$Parcelable`> = object : Parcelable.Creator<`LstFile$$Parcelable`> {

            override fun createFromParcel(`in`: Parcel?): `LstFile$$Parcelable` {
                return `LstFile$$Parcelable`(read(`in`!!, IdentityCollection()))
            }

            override fun newArray(size: Int): Array<`LstFile$$Parcelable`?> {
                return arrayOfNulls(size)
            }

        }

        @JvmStatic
        fun write(lstFile: LstFile, parcel: Parcel, i: Int, identityCollection: IdentityCollection) {
            val reference = identityCollection.getKey(lstFile)
            // getKey gives -1 for an unseen object, which then gets a new key from put followed by
            // its fields.
            if (reference != -1) {
                parcel.writeInt(reference)
            } else {
                parcel.writeInt(identityCollection.put(lstFile))
                // Int fields are fetched by name and written with writeInt, so each field name
                // string must match the one declared in LstFile.
                parcel.writeInt(InjectionUtil.getField(Int::class.java, com.mivovel.counter.board.data.model.LstFile::class.java, lstFile, "orderNo").toInt())
                parcel.writeString(InjectionUtil.getField(String::class.java, com.mivovel.counter.board.data.model.LstFile::class.java, lstFile, "pathSource"))
                parcel.writeString(InjectionUtil.getField(String::class.java, com.mivovel.counter.board.data.model.LstFile::class.java, lstFile, "fileSource"))
                parcel.writeString(InjectionUtil.getField(String::class.java, com.mivovel.counter.board.data.model.LstFile::class.java, lstFile, "fileType"))
                parcel.writeInt(InjectionUtil.getField(Int::class.java, com.mivovel.counter.board.data.model.LstFile::class.java, lstFile, "fileId").toInt())
            }
        }

        @JvmStatic
        fun read(parcel: Parcel, identityCollection: IdentityCollection): LstFile {
            val reference = parcel.readInt()
            if (identityCollection.containsKey(reference)) {
                // A reserved key means that object's read is still in progress, which would create
                // an instance loop, so reading stops with an exception.
                if (identityCollection.isReserved(reference)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }
                return identityCollection.get(reference) as LstFile
            }
            // The blank instance is stored under a reserved key before its fields are filled.
            val id = identityCollection.reserve()
            val lstFile = LstFile()
            identityCollection.put(id, lstFile)
            InjectionUtil.setField(com.mivovel.counter.board.data.model.LstFile::class.java, lstFile, "orderNo", parcel.readInt())
            InjectionUtil.setField(com.mivovel.counter.board.data.model.LstFile::class.java, lstFile, "pathSource", parcel.readString())
            InjectionUtil.setField(com.mivovel.counter.board.data.model.LstFile::class.java, lstFile, "fileSource", parcel.readString())
            InjectionUtil.setField(com.mivovel.counter.board.data.model.LstFile::class.java, lstFile, "fileType", parcel.readString())
            InjectionUtil.setField(com.mivovel.counter.board.data.model.LstFile::class.java, lstFile, "fileId", parcel.readInt())
            // After all five fields are set, the instance is stored under the parcel's key so
            // later references to that key resolve to it.
            identityCollection.put(reference, lstFile)
            return lstFile
        }
    }

}
