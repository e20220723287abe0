/*
 * Lets a FileMaster pass through an Android Parcel, flattening its scalar fields and its list of
 * ZipFileModel into a fixed sequence of ints and strings. The list entries are written and read by
 * ZipFileModel's own static methods, which receive the same IdentityCollection. Because of that, a
 * zip entry seen twice within one parcel is stored once and then referenced by key. writeToParcel
 * and CREATOR start a fresh collection for each top-level transfer, and read must follow write's
 * field order exactly.
 */
package com.mivovel.counter.board.data.model

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `FileMaster$$Parcelable` : Parcelable, ParcelWrapper<FileMaster> {

    private val fileMaster: FileMaster

    constructor(fileMaster: FileMaster) {
        this.fileMaster = fileMaster
    }

    override fun getParcel(): FileMaster {
        return fileMaster
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        write(fileMaster, parcel, i, IdentityCollection())
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<`FileMaster$$Parcelable`> = object : Parcelable.Creator<`FileMaster$$Parcelable`> {

            override fun createFromParcel(`in`: Parcel?): `FileMaster$$Parcelable` {
                return `FileMaster$$Parcelable`(read(`in`!!, IdentityCollection()))
            }

            override fun newArray(size: Int): Array<`FileMaster$$Parcelable`?> {
                return arrayOfNulls(size)
            }

        }

        @JvmStatic
        fun write(fileMaster: FileMaster, parcel: Parcel, i: Int, identityCollection: IdentityCollection) {
            val reference = identityCollection.getKey(fileMaster)
            // An object already in the collection is written only as its key, which also stops
            // endless recursion if nested objects point back to it.
            if (reference != -1) {
                parcel.writeInt(reference)
            } else {
                parcel.writeInt(identityCollection.put(fileMaster))
                parcel.writeString(InjectionUtil.getField(String::class.java, com.mivovel.counter.board.data.model.FileMaster::class.java, fileMaster, "fileName"))
                // orderNo, fileTotal and fileId are fetched by field name and written as plain
                // ints.
                parcel.writeInt(InjectionUtil.getField(Int::class.java, com.mivovel.counter.board.data.model.FileMaster::class.java, fileMaster, "orderNo").toInt())
                parcel.writeInt(InjectionUtil.getField(Int::class.java, com.mivovel.counter.board.data.model.FileMaster::class.java, fileMaster, "fileTotal").toInt())
                parcel.writeString(InjectionUtil.getField(String::class.java, com.mivovel.counter.board.data.model.FileMaster::class.java, fileMaster, "checksum"))
                if (InjectionUtil.getField(InjectionUtil.GenericType<List<ZipFileModel>>(), com.mivovel.counter.board.data.model.FileMaster::class.java, fileMaster, "zipFilePaths") == null) {
                    parcel.writeInt(-1)
                } else {
                    // A list of two entries writes 2 followed by two nested records, each
                    // beginning with its own key.
                    parcel.writeInt(InjectionUtil.getField(InjectionUtil.GenericType<List<ZipFileModel>>(), com.mivovel.counter.board.data.model.FileMaster::class.java, fileMaster, "zipFilePaths").size)
                    for (entry in InjectionUtil.getField(InjectionUtil.GenericType<List<ZipFileModel>>(), com.mivovel.counter.board.data.model.FileMaster::class.java, fileMaster, "zipFilePaths")) {
                        // Sharing identityCollection here is what lets repeated ZipFileModel
                        // instances, within this list or across the parcel, be written once.
                        `ZipFileModel$$Parcelable`.write(entry, parcel, i, identityCollection)
                    }
                }
                parcel.writeInt(InjectionUtil.getField(Int::class.java, com.mivovel.counter.board.data.model.FileMaster::class.java, fileMaster, "fileId").toInt())
                // The Boolean is written as 1 or 0, and read treats only 1 as true.
                parcel.writeInt(if (InjectionUtil.getField(Boolean::class.java, com.mivovel.counter.board.data.model.FileMaster::class.java, fileMaster, "status")) 1 else 0)
            }
        }

        @JvmStatic
        fun read(parcel: Parcel, identityCollection: IdentityCollection): FileMaster {
            val reference = parcel.readInt()
            // A known key returns the instance built earlier, so shared references come back as
            // one object rather than copies.
            if (identityCollection.containsKey(reference)) {
                if (identityCollection.isReserved(reference)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }
                return identityCollection.get(reference) as FileMaster
            }
            // The new FileMaster is registered under a reserved key before any nested read runs.
            val id = identityCollection.reserve()
            val fileMaster = FileMaster()
            identityCollection.put(id, fileMaster)
            // Each setField consumes the next value, so reordering these lines relative to write
            // shifts every field that follows.
            InjectionUtil.setField(com.mivovel.counter.board.data.model.FileMaster::class.java, fileMaster, "fileName", parcel.readString())
            InjectionUtil.setField(com.mivovel.counter.board.data.model.FileMaster::class.java, fileMaster, "orderNo", parcel.readInt())
            InjectionUtil.setField(com.mivovel.counter.board.data.model.FileMaster::class.java, fileMaster, "fileTotal", parcel.readInt())
            InjectionUtil.setField(com.mivovel.counter.board.data.model.FileMaster::class.java, fileMaster, "checksum", parcel.readString())
            var zipFilePaths: MutableList<ZipFileModel?>? = null
            val size1 = parcel.readInt()
            // A negative size restores a null list, and size 0 yields an empty one.
            if (size1 < 0) {
                zipFilePaths = null
            } else {
                zipFilePaths = ArrayList<ZipFileModel?>(size1)
                for (i1 in 0..size1 - 1) {
                    // Nested reads use the same collection, so a zip entry written earlier as a
                    // key-only reference resolves to the instance already built.
                    zipFilePaths.add(`ZipFileModel$$Parcelable`.read(parcel, identityCollection))
                }
            }
            InjectionUtil.setField(com.mivovel.counter.board.data.model.FileMaster::class.java, fileMaster, "zipFilePaths", zipFilePaths)
            InjectionUtil.setField(com.mivovel.counter.board.data.model.FileMaster::class.java, fileMaster, "fileId", parcel.readInt())
            InjectionUtil.setField(com.mivovel.counter.board.data.model.FileMaster::class.java, fileMaster, "status", parcel.readInt() == 1)
            // Registers the finished object under the key read from the parcel, the key later
            // references in the stream point to.
            identityCollection.put(reference, fileMaster)
            return fileMaster
        }
    }

}
