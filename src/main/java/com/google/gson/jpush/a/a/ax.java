/*
 * Builds, for a given class, a map from JSON names to one ay per reflected field, walking the
 * class and then its superclasses. The map is returned wrapped in an az together with the
 * a.a(type) result; raw types not assignable to Object get null instead. For each declared field,
 * a(Field, boolean) consults c to decide whether the field is written, read, both or skipped, and
 * a(Field) supplies its names. Each ay fetches its own per-field object through access$900 when
 * constructed. A name that occurs twice in the hierarchy raises an IllegalArgumentException built
 * with the static string d.
 */
package com.google.gson.jpush.a.a;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class ax implements com.google.gson.jpush.o {
  /**
   * Package-visible because access$900 reads it as factory.a when an ay is constructed.
   */
  final com.google.gson.jpush.a.t a;
  private final com.google.gson.jpush.r b;
  private final com.google.gson.jpush.a.ai c;

  public ax(com.google.gson.jpush.a.t constructorConstructor, com.google.gson.jpush.r fieldNamingPolicy,
      com.google.gson.jpush.a.ai excluder) {
    this.a = constructorConstructor;
    this.b = fieldNamingPolicy;
    this.c = excluder;
  }

  // Resolves the adapter of a field, preferring the one named by its annotation.
  static com.google.gson.jpush.n access$900(ax factory, com.google.gson.jpush.s context, Field field,
      com.google.gson.jpush.d.a_2 fieldType) {
    com.google.gson.jpush.b.c annotation = field.getAnnotation(com.google.gson.jpush.b.c.class);
    if (annotation != null) {
      com.google.gson.jpush.n adapter = an.a(factory.a, context, fieldType, annotation);
      if (adapter != null) {
        return adapter;
      }
    }
    return context.a(fieldType);
  }

  /**
   * Returns true when the field is kept for the given direction, which needs both c's type check
   * and its field check to return false. Passing true decides writing; passing false decides
   * reading.
   */
  private boolean a(Field f, boolean serialize) {
    com.google.gson.jpush.a.ai excluder = c;
    return !excluder.a(f.getType(), serialize) && !excluder.a(f, serialize);
  }

  /**
   * The first name is the primary one: the b.d annotation's a(), or b.a(f) when there is no
   * annotation. Entries of annotation.b() follow as alternates. For example, a() "id" with b()
   * {"uid"} gives [id, uid].
   */
  private List<String> a(Field f) {
    com.google.gson.jpush.r fieldNamingPolicy = this.b;
    com.google.gson.jpush.b.d annotation = f.getAnnotation(com.google.gson.jpush.b.d.class);
    List<String> fieldNames = new LinkedList();
    if (annotation == null) {
      fieldNames.add(fieldNamingPolicy.a(f));
    } else {
      fieldNames.add(annotation.a());
      for (String alternate : annotation.b()) {
        fieldNames.add(alternate);
      }
    }
    return fieldNames;
  }

  @Override
  public final <T> com.google.gson.jpush.n<T> a(com.google.gson.jpush.s context,
      com.google.gson.jpush.d.a_2<T> type) {
    Class<? super T> raw = type.a();

    if (!Object.class.isAssignableFrom(raw)) {
      return null; // it's a primitive!
    }

    final com.google.gson.jpush.a.i constructor = a.a(type);
    return new az(constructor, a(context, type, raw), (byte) 0);
  }

  private static final String d;

  // XOR-decodes the text used in the duplicate field error message
  static {
    char[] chars = "".toCharArray();
    int length = chars.length;
    int index = 0;
    if (length <= 1 || length > index) {
      do {
        int position = index;
        char[] buffer = chars;
        while (true) {
          char ch = buffer[index];
          int seed;
          // The key repeats every five characters: position modulo 5 picks one of the five
          // constants.
          switch (position % 5) {
          case 0:
            seed = 76;
            break;
          case 1:
            seed = 63;
            break;
          case 2:
            seed = 91;
            break;
          case 3:
            seed = 10;
            break;
          default:
            seed = 5;
            break;
          }
          buffer[index] = (char) (seed ^ ch);
          index = position + 1;
          if (length != 0) {
            break;
          }
          buffer = chars;
          position = index;
          index = length;
        }
      } while (length > index);
    }
    d = new String(chars).intern();
  }

  /**
   * Interfaces yield an empty map. Otherwise fields are collected from raw up through its
   * superclasses, stopping before Object, so a subclass's fields enter the LinkedHashMap before
   * inherited ones.
   */
  private Map<String, ba> a(com.google.gson.jpush.s context, com.google.gson.jpush.d.a_2<?> type,
      Class<?> raw) {
    Map<String, ba> result = new LinkedHashMap();
    if (raw.isInterface()) {
      return result;
    }

    // Captured once, so a clash found in a superclass still reports the type first passed in.
    Type declaredType = type.b();
    while (raw != Object.class) {
      Field[] fields = raw.getDeclaredFields();
      for (Field field : fields) {
        boolean serialize = a(field, true);
        boolean deserialize = a(field, false);
        // A field excluded in both directions is skipped entirely and is not made accessible.
        if (!serialize && !deserialize) {
          continue;
        }
        // Needed so that ay can get and set private fields through c.
        field.setAccessible(true);
        Type fieldType = com.google.gson.jpush.a.s.a(type.b(), raw, field.getGenericType());
        List<String> fieldNames = a(field);
        ba previous = null;
        for (int i = 0, size = fieldNames.size(); i < size; ++i) {
          String name = (String) fieldNames.get(i);
          // Only the primary name is used for writing; alternate names only take part in reading.
          if (i != 0)
            serialize = false;
          com.google.gson.jpush.d.a_2<?> typeToken = com.google.gson.jpush.d.a_2.a(fieldType);
          boolean jsonAdapterPresent = com.google.gson.jpush.a.j.a(typeToken.a());
          ay boundField = new ay(this, name, serialize, deserialize, context, field, typeToken, jsonAdapterPresent);
          // put returns any entry it displaces, and previous keeps the first one. A name already
          // taken by a subclass field, an earlier field, or this field's own earlier name
          // therefore triggers the exception below, which reports the displaced entry's g.
          ba replaced = (ba) result.put(
              name, boundField);
          if (previous == null)
            previous = replaced;
        }

        if (previous != null) {
          throw new IllegalArgumentException(declaredType + d
              + previous.g);
        }
      }
      // Moves up one class: type becomes the token for raw's generic superclass, computed by s.a
      // from the current type and raw, so the next round's field types derive from it.
      type = com.google.gson.jpush.d.a_2.a(com.google.gson.jpush.a.s.a(type.b(), raw,
          raw.getGenericSuperclass()));
      raw = type.a();
    }
    return result;
  }
}
