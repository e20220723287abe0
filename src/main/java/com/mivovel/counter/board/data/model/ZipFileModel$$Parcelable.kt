/*
 * Wraps a ZipFileModel so it can travel in a Parcel, using Parceler's InjectionUtil to read and
 * write its five fields by name through reflection. write sends an identity key first and then the
 * fields in the fixed order no, name, checksum, id, url, and read consumes them in exactly that
 * order. An IdentityCollection maps keys to instances, so an object seen a second time is sent as
 * its key alone and read back as the same instance. writeToParcel and CREATOR each start a fresh
 * collection, so this sharing holds only within one parcel operation.
 */
package com.mivovel.counter.board.data.model

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `ZipFileModel$$Parcelable`(private val zipFileModel: ZipFileModel) :
    Parcelable, ParcelWrapper<ZipFileModel> {

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<`ZipFileModel$$Parcelable`> {
            override fun createFromParcel(parcel: Parcel): `ZipFileModel$$Parcelable` {
                // Rebuilds the model by reading from the parcel's current position with an empty
                // identity map, so reading must start where writeToParcel began writing.
                return `ZipFileModel$$Parcelable`(
                    `ZipFileModel$$Parcelable`.read(
                        parcel,
                        IdentityCollection()
                    )
                )
            }

            // Only sizes the array; the slots stay null until the framework fills them.
            override fun newArray(size: Int): Array<`ZipFileModel$$Parcelable`?> {
                return arrayOfNulls(size)
            }

        }

        @JvmStatic
        fun read(
            parcel: Parcel,
            collection: IdentityCollection
        ): ZipFileModel {
            val id = parcel.readInt()
            // A key already in the collection means this model was read earlier in the same pass,
            // so no field data follows it in the parcel.
            if (collection.containsKey(id)) {
                if (collection.isReserved(id)) {
                    // A key that is known but still only reserved belongs to an instance still
                    // being built, and returning it would loop, so reading stops with an
                    // exception.
                    throw ParcelerRuntimeException(
                        "An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory."
                    )
                }
                // Returning the stored instance keeps references that were shared on the writing
                // side shared after reading.
                return collection.get(id) as ZipFileModel
            } else {
                // The entity is registered under a reserved slot before any field is read, so it
                // is tracked while it is still being filled.
                val entityid = collection.reserve()
                val entity = ZipFileModel()
                collection.put(entityid, entity)
                InjectionUtil.setField(
                    ZipFileModel::class.java,
                    entity,
                    "no",
                    parcel.readInt()
                )
                InjectionUtil.setField(
                    ZipFileModel::class.java,
                    entity,
                    "name",
                    parcel.readString()
                )
                InjectionUtil.setField(
                    ZipFileModel::class.java,
                    entity,
                    "checksum",
                    parcel.readString()
                )
                // This is the model's own id field and is separate from the identity key read at
                // the top of the method.
                InjectionUtil.setField(
                    ZipFileModel::class.java,
                    entity,
                    "id",
                    parcel.readInt()
                )
                InjectionUtil.setField(
                    ZipFileModel::class.java,
                    entity,
                    "url",
                    parcel.readString()
                )
                // Storing the entity under the key from the parcel lets later back-references with
                // that key resolve to this instance.
                collection.put(id, entity)
                return entity
            }
        }

        @JvmStatic
        fun write(
            entity: ZipFileModel?,
            parcel: Parcel,
            parcelFlags: Int,
            collection: IdentityCollection
        ) {
            // getKey returns -1 when this entity has not yet been written through this collection.
            val id = collection.getKey(entity as Any?)
            if (id != -1) {
                // Only the key is written for a repeated entity, which matches the early return in
                // read.
                parcel.writeInt(id)
            } else {
                // The new key goes first, and each field write below must keep the same order and
                // type as the matching read.
                val entityid = collection.put(entity as Any?)
                parcel.writeInt(entityid)
                parcel.writeInt(
                    InjectionUtil.getField(
                        Int::class.java,
                        ZipFileModel::class.java,
                        entity,
                        "no"
                    ) as Int
                )
                parcel.writeString(
                    InjectionUtil.getField(
                        String::class.java,
                        ZipFileModel::class.java,
                        entity,
                        "name"
                    )
                )
                parcel.writeString(
                    InjectionUtil.getField(
                        String::class.java,
                        ZipFileModel::class.java,
                        entity,
                        "checksum"
                    )
                )
                parcel.writeInt(
                    InjectionUtil.getField(
                        Int::class.java,
                        ZipFileModel::class.java,
                        entity,
                        "id"
                    ) as Int
                )
                parcel.writeString(
                    InjectionUtil.getField(
                        String::class.java,
                        ZipFileModel::class.java,
                        entity,
                        "url"
                    )
                )
            }
        }
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // A new IdentityCollection on each call means key numbering restarts for every parcel
        // written.
        `ZipFileModel$$Parcelable`.write(zipFileModel, out, flags, IdentityCollection())
    }

    override fun describeContents(): Int {
        // Zero means the parcel carries no file descriptors.
        return 0
    }

    override fun getParcel(): ZipFileModel {
        return this.zipFileModel
    }
}
