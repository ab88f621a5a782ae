// Stand-in for the XmlToJson library, which is not served here: converts XML to a JSONObject. An element becomes
// an object keyed by its tag, its attributes become keys, repeated sibling elements become an array, and text
// becomes the key "content".
package fr.arnaudguyon.xmltojsonlib;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XmlToJson {
    private final JSONObject json;

    private XmlToJson(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJson() {
        return json;
    }

    private static JSONObject convert(Element element) throws JSONException {
        JSONObject object = new JSONObject();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            object.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        StringBuilder text = new StringBuilder();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                String tag = child.getNodeName();
                JSONObject value = convert((Element) child);
                Object existing = object.opt(tag);
                if (existing instanceof JSONArray) {
                    ((JSONArray) existing).put(value);
                } else if (existing != null) {
                    object.put(tag, new JSONArray().put(existing).put(value));
                } else {
                    object.put(tag, value);
                }
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            }
        }
        if (!text.toString().trim().isEmpty()) {
            object.put("content", text.toString().trim());
        }
        return object;
    }

    public static class Builder {
        private final String xml;

        public Builder(String xml) {
            this.xml = xml;
        }

        /**
         * Returns a converter whose JSON is null when the XML cannot be read.
         */
        public XmlToJson build() {
            try {
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
                return new XmlToJson(new JSONObject().put(root.getNodeName(), convert(root)));
            } catch (Exception e) {
                return new XmlToJson(null);
            }
        }
    }
}
