package com.jalvonex.tabletize.utils;

import com.jalvonex.tabletize.logger.TabletizeLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializationUtils {

	/**
	 * Java serialization of the object, e.g. to pass a model in an intent extra; null if it
	 * can't be serialized.
	 */
	public static byte[] serialize(Serializable object) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			TabletizeLog.LogError("SerializationUtils", "Serialization failed: " + e.toString());
			return null;
		}
	}

}
