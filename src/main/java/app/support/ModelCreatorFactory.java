package app.support;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ParcelableJsonObject;

/**
 * Создаёт Parcelable.Creator для моделей, которые пишут себя в Parcel строкой json
 * (см. ParcelableJsonObject.writeToParcel)
 */
public class ModelCreatorFactory<T extends ParcelableJsonObject> {

    public Parcelable.Creator<T> create(final Class<T> type) {
        return new Parcelable.Creator<T>() {
            @Override
            public T createFromParcel(Parcel source) {
                try {
                    T model = type.getDeclaredConstructor().newInstance();
                    model.loadJson(source.readString());
                    return model;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            public T[] newArray(int size) {
                return (T[]) Array.newInstance(type, size);
            }
        };
    }
}
