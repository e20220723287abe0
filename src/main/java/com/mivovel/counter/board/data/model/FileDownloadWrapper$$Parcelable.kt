/*
 * Turns a FileDownloadWrapper into Parcel data and back, so it can travel in an Intent, reading
 * and writing fields through Parceler's InjectionUtil reflection. writeToParcel and CREATOR each
 * start a fresh IdentityCollection and hand off to the companion's write or read. FileMaster
 * entries go through FileMaster$$Parcelable with that same collection, so one instance met twice
 * is written once and comes back as one object.
 */
package com.mivovel.counter.board.data.model

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

/**
 * Parcelable wrapper for FileDownloadWrapper. Layout: key, code, message, FileMaster (size or -1, then
 * each entry). Parcel carries no field names, so read must follow this exact order.
 */
class `FileDownloadWrapper$$Parcelable` : Parcelable, ParcelWrapper<FileDownloadWrapper> {

    private val fileDownloadWrapper: FileDownloadWrapper

    constructor(fileDownloadWrapper: FileDownloadWrapper) {
        this.fileDownloadWrapper = fileDownloadWrapper
    }

    override fun getParcel(): FileDownloadWrapper {
        return fileDownloadWrapper
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * A new collection for each top-level write means keys only mean something inside this one
     * parcel.
     */
    override fun writeToParcel(parcel: Parcel, i: Int) {
        write(fileDownloadWrapper, parcel, i, IdentityCollection())
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<`FileDownloadWrapper$$Parcelable`> = object : Parcelable.Creator<`FileDownloadWrapper$$Parcelable`> {

            // The !! throws if the platform passes a null parcel; read gets its own fresh
            // collection to mirror the write.
            override fun createFromParcel(`in`: Parcel?): `FileDownloadWrapper$$Parcelable` {
                return `FileDownloadWrapper$$Parcelable`(read(`in`!!, IdentityCollection()))
            }

            override fun newArray(size: Int): Array<`FileDownloadWrapper$$Parcelable`?> {
                return arrayOfNulls(size)
            }

        }

        @JvmStatic
        fun write(fileDownloadWrapper: FileDownloadWrapper, parcel: Parcel, i: Int, identityCollection: IdentityCollection) {
            // An instance already written through this collection gets only its key.
            val reference = identityCollection.getKey(fileDownloadWrapper)
            if (reference != -1) {
                parcel.writeInt(reference)
            } else {
                // put assigns the next key, which is written before the fields so read can
                // register the object under it.
                parcel.writeInt(identityCollection.put(fileDownloadWrapper))
                // code and message are declared on ResponseCode, so the field lookup names that
                // class, not the subclass.
                parcel.writeString(InjectionUtil.getField(String::class.java, ResponseCode::class.java, fileDownloadWrapper, "code"))
                parcel.writeString(InjectionUtil.getField(String::class.java, ResponseCode::class.java, fileDownloadWrapper, "message"))
                val fileMaster = InjectionUtil.getField(InjectionUtil.GenericType<List<FileMaster>>(), FileDownloadWrapper::class.java, fileDownloadWrapper, "fileMaster")
                // -1 marks a null list, while an empty list writes size 0.
                if (fileMaster == null) {
                    parcel.writeInt(-1)
                } else {
                    parcel.writeInt(fileMaster.size)
                    for (entry in fileMaster) {
                        `FileMaster$$Parcelable`.write(entry, parcel, i, identityCollection)
                    }
                }
            }
        }

        @JvmStatic
        fun read(parcel: Parcel, identityCollection: IdentityCollection): FileDownloadWrapper {
            // A key already in the collection means this object was fully read earlier in the same
            // parcel.
            val reference = parcel.readInt()
            if (identityCollection.containsKey(reference)) {
                // A key still reserved belongs to an object whose read has not finished; Parceler
                // throws rather than return it.
                if (identityCollection.isReserved(reference)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }
                return identityCollection.get(reference) as FileDownloadWrapper
            }
            // Storing the empty object under a reserved id before its fields are read lets nested
            // entries that point back here resolve to it.
            val id = identityCollection.reserve()
            val fileDownloadWrapper = FileDownloadWrapper()
            identityCollection.put(id, fileDownloadWrapper)
            InjectionUtil.setField(ResponseCode::class.java, fileDownloadWrapper, "code", parcel.readString())
            InjectionUtil.setField(ResponseCode::class.java, fileDownloadWrapper, "message", parcel.readString())
            var fileMaster: MutableList<FileMaster?>? = null
            // Size -1 leaves the list null and 0 gives an empty list; size 2 runs i1 over 0 and 1
            // and reads two entries.
            val size = parcel.readInt()
            if (size >= 0) {
                fileMaster = ArrayList<FileMaster?>(size)
                for (i1 in 0..size - 1) {
                    fileMaster.add(`FileMaster$$Parcelable`.read(parcel, identityCollection))
                }
            }
            // Sets the field even when it is null, replacing the emptyList default that the
            // constructor gave.
            InjectionUtil.setField(FileDownloadWrapper::class.java, fileDownloadWrapper, "fileMaster", fileMaster)
            // Also registers the object under the key read from the parcel, which later
            // back-references use.
            identityCollection.put(reference, fileDownloadWrapper)
            return fileDownloadWrapper
        }
    }

}
