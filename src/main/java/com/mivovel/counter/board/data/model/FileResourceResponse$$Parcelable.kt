/*
 * Turns a FileResourceResponse into Parcel data and back, so AdsFullScreenActivity can receive the
 * ads list as an Intent extra. Fields are read and written through InjectionUtil reflection.
 * writeToParcel and CREATOR each start a fresh IdentityCollection and call the companion's write
 * or read. Each LstFile goes through LstFile$$Parcelable with that same collection, so a repeated
 * instance is written once and restored as one object.
 */
package com.mivovel.counter.board.data.model

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

/**
 * Parcelable wrapper for FileResourceResponse. Layout: key, code, message, lstFile (size or -1, then
 * each entry). Parcel carries no field names, so read must follow this exact order.
 */
class `FileResourceResponse$$Parcelable` : Parcelable, ParcelWrapper<FileResourceResponse> {

    private val fileResourceResponse: FileResourceResponse

    constructor(fileResourceResponse: FileResourceResponse) {
        this.fileResourceResponse = fileResourceResponse
    }

    override fun getParcel(): FileResourceResponse {
        return fileResourceResponse
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Keys come from this new collection, so they are only valid within this parcel.
     */
    override fun writeToParcel(parcel: Parcel, i: Int) {
        write(fileResourceResponse, parcel, i, IdentityCollection())
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<`FileResourceResponse$$Parcelable`> = object : Parcelable.Creator<`FileResourceResponse$$Parcelable`> {

            // The !! fails on a null parcel; a fresh collection matches the one the write side
            // began with.
            override fun createFromParcel(`in`: Parcel?): `FileResourceResponse$$Parcelable` {
                return `FileResourceResponse$$Parcelable`(read(`in`!!, IdentityCollection()))
            }

            override fun newArray(size: Int): Array<`FileResourceResponse$$Parcelable`?> {
                return arrayOfNulls(size)
            }

        }

        @JvmStatic
        fun write(fileResourceResponse: FileResourceResponse, parcel: Parcel, i: Int, identityCollection: IdentityCollection) {
            // An instance already written through this collection gets only its key.
            val reference = identityCollection.getKey(fileResourceResponse)
            if (reference != -1) {
                parcel.writeInt(reference)
            } else {
                // The key from put goes out ahead of the fields so read can file the object under
                // the same number.
                parcel.writeInt(identityCollection.put(fileResourceResponse))
                // The lookup names ResponseCode because code and message are declared there, not
                // on FileResourceResponse.
                parcel.writeString(InjectionUtil.getField(String::class.java, ResponseCode::class.java, fileResourceResponse, "code"))
                parcel.writeString(InjectionUtil.getField(String::class.java, ResponseCode::class.java, fileResourceResponse, "message"))
                val lstFile = InjectionUtil.getField(InjectionUtil.GenericType<List<LstFile>>(), FileResourceResponse::class.java, fileResourceResponse, "lstFile")
                // -1 marks a null list, while an empty list writes size 0.
                if (lstFile == null) {
                    parcel.writeInt(-1)
                } else {
                    parcel.writeInt(lstFile.size)
                    for (entry in lstFile) {
                        `LstFile$$Parcelable`.write(entry, parcel, i, identityCollection)
                    }
                }
            }
        }

        @JvmStatic
        fun read(parcel: Parcel, identityCollection: IdentityCollection): FileResourceResponse {
            // The leading int is the key; if it is already known, this object was read earlier in
            // this parcel.
            val reference = parcel.readInt()
            if (identityCollection.containsKey(reference)) {
                // Reserved means the object's read is still in progress, and handing it back would
                // expose a half-built instance, so Parceler throws.
                if (identityCollection.isReserved(reference)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }
                return identityCollection.get(reference) as FileResourceResponse
            }
            // The empty object sits under a reserved id before its fields load, so nested entries
            // that refer back to it can find it.
            val id = identityCollection.reserve()
            val fileResourceResponse = FileResourceResponse()
            identityCollection.put(id, fileResourceResponse)
            InjectionUtil.setField(ResponseCode::class.java, fileResourceResponse, "code", parcel.readString())
            InjectionUtil.setField(ResponseCode::class.java, fileResourceResponse, "message", parcel.readString())
            var lstFile: MutableList<LstFile?>? = null
            // -1 leaves lstFile null and 0 gives an empty list; a size of 3 loops i1 = 0, 1, 2 and
            // reads three LstFile entries.
            val size = parcel.readInt()
            if (size >= 0) {
                lstFile = ArrayList<LstFile?>(size)
                for (i1 in 0..size - 1) {
                    lstFile.add(`LstFile$$Parcelable`.read(parcel, identityCollection))
                }
            }
            // Null is stored as is, overwriting the emptyList default from the constructor.
            InjectionUtil.setField(FileResourceResponse::class.java, fileResourceResponse, "lstFile", lstFile)
            // Also files the object under the key read from the parcel, for later back-references.
            identityCollection.put(reference, fileResourceResponse)
            return fileResourceResponse
        }
    }

}
