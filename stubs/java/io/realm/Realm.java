// Stand-in for the Realm database library: an in-memory object store, one per configuration
// name, shared by every Realm instance in the process. Each committed transaction writes the
// configuration's records, as JSON by model class, to the file of that name in the files
// directory of Realm.init's context; the file is not read back.
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handle on the store named by a configuration. insert stores a copy; queries hand back the
 * stored objects themselves, so setters called on them change the store.
 * STORES is also the lock for every read and write.
 */
public class Realm implements Closeable {

    /** Runs against a Realm inside executeTransaction. */
    public interface Transaction {
        void execute(Realm realm);
    }

    /** Configuration name -> (model class -> stored objects). */
    static final Map<String, Map<Class<?>, List<Object>>> STORES = new HashMap<>();
    private static RealmConfiguration defaultConfiguration;
    private static File filesDir;
    private static final Gson FILE_GSON = new GsonBuilder().serializeSpecialFloatingPointValues().create();

    private final String name;
    private final Map<Class<?>, List<Object>> store;

    private Realm(RealmConfiguration configuration) {
        name = configuration.name;
        synchronized (STORES) {
            Map<Class<?>, List<Object>> existing = STORES.get(configuration.name);
            if (existing == null) {
                existing = new HashMap<>();
                STORES.put(configuration.name, existing);
            }
            store = existing;
        }
    }

    /**
     * Keeps the context's files directory for the stores' files; sets the default configuration
     * ("default.realm") on the first call only.
     */
    public static void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        synchronized (STORES) {
            filesDir = context.getFilesDir();
            if (defaultConfiguration == null) {
                defaultConfiguration = new RealmConfiguration.Builder().build();
            }
        }
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        synchronized (STORES) {
            defaultConfiguration = configuration;
        }
    }

    public static Realm getDefaultInstance() {
        synchronized (STORES) {
            if (defaultConfiguration == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
            }
            // Builds a new handle on every call, unlike Realm, which gives a thread one
            // reference-counted instance and stops other threads from using it.
            return new Realm(defaultConfiguration);
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(table(clazz), clazz);
    }

    /**
     * Runs the transaction at once, then writes the store's file; no other thread reads or writes
     * the stores meanwhile.
     */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        synchronized (STORES) {
            // If the transaction throws, its changes stay in the store and no file is written,
            // unlike Realm, which cancels the transaction and rolls them back.
            transaction.execute(this);
            Map<String, List<Object>> records = new HashMap<>();
            for (Map.Entry<Class<?>, List<Object>> table : store.entrySet()) {
                records.put(table.getKey().getName(), table.getValue());
            }
            try {
                Files.write(new File(filesDir, name).toPath(), FILE_GSON.toJson(records).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot write " + name, e);
            }
        }
    }

    /** Stores a copy of the object; the object passed in stays unmanaged. */
    public void insert(RealmModel object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be inserted into Realm.");
        }
        synchronized (STORES) {
            // Runs outside a transaction too, as delete does, unlike Realm, which throws
            // IllegalStateException for writes when no write transaction is open.
            table(object.getClass()).add(copy(object));
        }
    }

    /** Removes every stored object of the class. */
    public void delete(Class<? extends RealmModel> clazz) {
        synchronized (STORES) {
            table(clazz).clear();
        }
    }

    /** Returns detached copies, so later changes to them don't reach the store. */
    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        if (realmObjects == null) {
            throw new IllegalArgumentException("Null objects cannot be copied from Realm.");
        }
        List<E> copies = new ArrayList<>();
        synchronized (STORES) {
            for (E object : realmObjects) {
                // A shallow copy: fields holding other models or lists still point at the stored
                // objects, unlike Realm's deep copy, and unmanaged objects are copied where Realm
                // throws.
                copies.add(copy(object));
            }
        }
        return copies;
    }

    /** Nothing to release: the store lives as long as the process. */
    @Override
    public void close() {
    }

    /** The list holding the stored objects of one class. */
    private List<Object> table(Class<?> clazz) {
        synchronized (STORES) {
            List<Object> table = store.get(clazz);
            if (table == null) {
                table = new ArrayList<>();
                store.put(clazz, table);
            }
            return table;
        }
    }

    /**
     * New instance made by the no-arg constructor, with every non-static, non-transient field
     * copied across the class hierarchy.
     */
    @SuppressWarnings("unchecked")
    private static <E> E copy(E source) {
        try {
            Constructor<?> constructor = source.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            Object copy = constructor.newInstance();
            for (Class<?> c = source.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) {
                        continue;
                    }
                    field.setAccessible(true);
                    field.set(copy, field.get(source));
                }
            }
            return (E) copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot copy " + source.getClass().getName(), e);
        }
    }
}
