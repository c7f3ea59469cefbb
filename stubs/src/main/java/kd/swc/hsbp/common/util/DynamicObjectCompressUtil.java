// Stand-in for the maker's dynamic object compressor: a Base64 text of a gzip-compressed serialized object, read back.
package kd.swc.hsbp.common.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectCompressUtil {

    public static DynamicObject decompressFromBase64(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text))))) {
            return (DynamicObject) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("cannot decompress a dynamic object", e);
        }
    }
}
