// Stand-in for Mirth Connect: holds only what the SIEM plugin calls.
package com.mirth.connect.model.converters;

import java.util.ArrayList;
import java.util.List;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

/**
 * The host's XML serializer: a singleton over one XStream instance. XStream's default security
 * stays on, so only types allowed by XStream's defaults, enums, and types registered through
 * {@link #processAnnotations(Class...)} can be deserialized.
 */
public class ObjectXMLSerializer {

    private static final ObjectXMLSerializer INSTANCE = new ObjectXMLSerializer();

    private final XStream xstream;

    private ObjectXMLSerializer() {
        xstream = new XStream(new DomDriver());
        xstream.allowTypeHierarchy(Enum.class);
    }

    public static ObjectXMLSerializer getInstance() {
        return INSTANCE;
    }

    public String serialize(Object object) {
        return xstream.toXML(object);
    }

    public <T> T deserialize(String xml, Class<T> expectedType) {
        Object result = xstream.fromXML(xml);
        if (result != null && !expectedType.isInstance(result)) {
            throw new IllegalArgumentException("Expected " + expectedType.getName() + " but the XML holds "
                    + result.getClass().getName());
        }
        return expectedType.cast(result);
    }

    public <T> List<T> deserializeList(String xml, Class<T> elementType) {
        List<?> list = deserialize(xml, List.class);
        List<T> result = new ArrayList<>();
        if (list != null) {
            for (Object element : list) {
                result.add(elementType.cast(element));
            }
        }
        return result;
    }

    public synchronized void processAnnotations(Class<?>... types) {
        xstream.processAnnotations(types);
        xstream.allowTypes(types);
    }
}
