/*
 * Binds one reflected field to its name, its write and read flags, and the object access$900
 * returned for it. Reading takes a value from the given reader and stores it into the field.
 * Writing takes the field's value and passes it on through a bf.
 */
package com.google.gson.jpush.a.a;

import java.io.IOException;
import java.lang.reflect.Field;

final class ay extends ba {
	final ax f;
	final com.google.gson.jpush.n<?> a;
	final Field c;
	final com.google.gson.jpush.d.a_2 d;
	final boolean e;
	final com.google.gson.jpush.s b;

	ay(ax factory, String name, boolean serialize, boolean deserialize, com.google.gson.jpush.s context,
			Field field, com.google.gson.jpush.d.a_2 fieldType, boolean isPrimitive) {
		super(name, serialize, deserialize);
		this.f = factory;
		this.b = context;
		this.c = field;
		this.d = fieldType;
		this.e = isPrimitive;
		// Fetched once at construction, so every read and write of this field uses the same
		// object.
		this.a = ax.access$900(factory, context, field, fieldType);
	}

	@Override
	final void a(com.google.gson.jpush.c.a_2 reader, Object target) throws IllegalAccessException {
		Object value = a.a(reader);
		// A null read is stored unless e is set; when e is true the field keeps its previous
		// value. ax passes j.a of the field's raw type as e.
		if ((value != null) || (!e)) {
			c.set(target, value);
		}
	}

	@Override
	final void a(com.google.gson.jpush.c.d writer, Object source) throws IOException,
			IllegalAccessException {
		Object value = c.get(source);
		// A new bf is built for each write from the context, the field's object a and the Type
		// that d.b() returns.
		bf adapter = new bf(b, a, d.b());
		adapter.a(writer, value);
	}

	@Override
	public final boolean a(Object target) throws IllegalAccessException {
		// True only when the inherited flag h is set and the field does not refer back to target
		// itself, so a self-reference is left out.
		return (h) && (c.get(target) != target);
	}
}
