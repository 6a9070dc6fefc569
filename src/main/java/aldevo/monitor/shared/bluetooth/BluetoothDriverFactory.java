/*
 * Reads a driver XML document with the JDK DOM parser and builds an AbstractDataDriver from it.
 * create copies every widget element, and the first mapping group found under mapper, into a
 * Mapper configuration. The kind of that group picks which AbstractMapper subclass is created and
 * configured, and the root's deviceId and shortDeviceId become the driver's ids. bind fills public
 * fields by reflection from attribute names, while child and children look only at direct child
 * elements, so elements nested off the documented layout are not seen.
 */
package aldevo.monitor.shared.bluetooth;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import aldevo.monitor.shared.bluetooth.configuration.ByteArrayMappings;
import aldevo.monitor.shared.bluetooth.configuration.ErrorCodeMapping;
import aldevo.monitor.shared.bluetooth.configuration.LowEnergyMapping;
import aldevo.monitor.shared.bluetooth.configuration.LowEnergyMappings;
import aldevo.monitor.shared.bluetooth.configuration.Mapper;
import aldevo.monitor.shared.bluetooth.configuration.SppMapping;
import aldevo.monitor.shared.bluetooth.configuration.SppMappings;
import aldevo.monitor.shared.bluetooth.configuration.StringMapping;
import aldevo.monitor.shared.bluetooth.configuration.StringMappings;
import aldevo.monitor.shared.bluetooth.configuration.UiVariable;
import aldevo.monitor.shared.bluetooth.configuration.UiWidget;
import aldevo.monitor.shared.bluetooth.internal.AbstractDataDriver;
import aldevo.monitor.shared.bluetooth.internal.mapper.AbstractMapper;
import aldevo.monitor.shared.bluetooth.internal.mapper.ByteArrayMapper;
import aldevo.monitor.shared.bluetooth.internal.mapper.HDPMapper;
import aldevo.monitor.shared.bluetooth.internal.mapper.StringMapper;
import aldevo.monitor.shared.bluetooth.internal.mapper.lowenergy.LowEnergyMapper;
import aldevo.monitor.shared.bluetooth.internal.mapper.spp.SppMapper;
import aldevo.monitor.shared.bluetooth.internal.poller.AbstractPoller;

/**
 * Turns a driver file into a DataDriver. The file is
 * <pre>
 * &lt;driver deviceId="android" shortDeviceId="1"&gt;
 *   &lt;mapper&gt;
 *     &lt;widget widgetRef="battery" iconType="text" textIconText="BAT" .../&gt;
 *     &lt;lowEnergyMappings&gt; (or sppMappings, stringMappings onlyOneMetric="true", byteArrayMappings;
 *                          none of them gives the HDP mapper)
 *       &lt;mapping aldevoVariable="batterystatus" shortAldevoVariable="1" type="UINT8" ...&gt;
 *         &lt;ui widgetRef="battery" positionInWidget="0" headerText="Battery" .../&gt;
 *         &lt;errorCode fromInt="127" toInt="-1"/&gt;
 *       &lt;/mapping&gt;
 *     &lt;/lowEnergyMappings&gt;
 *   &lt;/mapper&gt;
 * &lt;/driver&gt;
 * </pre>
 * Attributes carry the names of the configuration classes' fields.
 */
public class BluetoothDriverFactory {

    /**
     * Builds a new driver on each call. Without a mapper element, or with none of the four groups,
     * an HDPMapper is configured with just the widget list. Bad XML, or a null string whose
     * getBytes throws inside the try, raises IllegalArgumentException. A shortDeviceId that is
     * absent or outside -32768..32767 raises NumberFormatException.
     */
    public DataDriver create(String driverXml) {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(driverXml.getBytes("UTF-8"))).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("Not a driver file: " + e.getMessage(), e);
        }
        Mapper configuration = new Mapper();
        configuration.widgets = new ArrayList<UiWidget>();
        // This is the default, replaced only when a known mapping group is found below.
        AbstractMapper mapper = new HDPMapper();
        Element mapperNode = child(root, "mapper");
        if (mapperNode != null) {
            // Widgets are collected in file order, even when no mapping group follows.
            for (Element e : children(mapperNode, "widget")) {
                configuration.widgets.add(bind(e, new UiWidget()));
            }
            Element group;
            // The groups are tried in a fixed order and only the first one present counts; for
            // example, a mapper holding both sppMappings and stringMappings yields an SppMapper
            // and the string group is ignored.
            if ((group = child(mapperNode, "lowEnergyMappings")) != null) {
                configuration.lowEnergyMappings = new LowEnergyMappings();
                for (Element e : children(group, "mapping")) {
                    LowEnergyMapping m = bind(e, new LowEnergyMapping());
                    // ui and errorCodes come from nested elements, which bind cannot reach, so
                    // they are set after the attributes are bound.
                    m.ui = ui(e);
                    m.errorCodes = errorCodes(e);
                    configuration.lowEnergyMappings.mappings.add(m);
                }
                mapper = new LowEnergyMapper();
            } else if ((group = child(mapperNode, "sppMappings")) != null) {
                configuration.sppMappings = new SppMappings();
                for (Element e : children(group, "mapping")) {
                    SppMapping m = bind(e, new SppMapping());
                    m.ui = ui(e);
                    m.errorCodes = errorCodes(e);
                    configuration.sppMappings.mappings.add(m);
                }
                mapper = new SppMapper();
            } else if ((group = child(mapperNode, "stringMappings")) != null) {
                // The group element itself is bound to pick up onlyOneMetric; its mapping children
                // become list entries, since StringMappings is the list.
                configuration.stringMappings = bind(group, new StringMappings());
                for (Element e : children(group, "mapping")) {
                    configuration.stringMappings.add(bind(e, new StringMapping()));
                }
                mapper = new StringMapper();
            } else if (child(mapperNode, "byteArrayMappings") != null) {
                configuration.byteArrayMappings = new ByteArrayMappings();
                mapper = new ByteArrayMapper();
            }
        }
        // The configuration is complete before configure runs, so the mapper is set up when it is
        // handed to the driver.
        mapper.configure(configuration);
        // For example, shortDeviceId="1" gives the short 1; the pollers map starts empty.
        return new AbstractDataDriver(Short.parseShort(root.getAttribute("shortDeviceId")),
                root.getAttribute("deviceId"), new HashMap<String, AbstractPoller>(), mapper);
    }

    /**
     * Only the first ui child is used; a mapping without one gets a null ui.
     */
    private static UiVariable ui(Element mapping) {
        Element e = child(mapping, "ui");
        return e == null ? null : bind(e, new UiVariable());
    }

    /**
     * Returns null rather than an empty list when there is no errorCode child; otherwise one entry
     * per child, in file order.
     */
    private static List<ErrorCodeMapping> errorCodes(Element mapping) {
        List<Element> nodes = children(mapping, "errorCode");
        if (nodes.isEmpty()) {
            return null;
        }
        List<ErrorCodeMapping> ret = new ArrayList<ErrorCodeMapping>();
        for (Element e : nodes) {
            ret.add(bind(e, new ErrorCodeMapping()));
        }
        return ret;
    }

    /**
     * Sets each attribute on the public field of the same name; unknown attributes are ignored.
     */
    private static <T> T bind(Element e, T target) {
        NamedNodeMap attributes = e.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node a = attributes.item(i);
            String value = a.getNodeValue();
            try {
                // getField sees public fields only, inherited ones included; a private or
                // misspelled name throws NoSuchFieldException, and that attribute is skipped
                // without a trace.
                Field f = target.getClass().getField(a.getNodeName());
                Class<?> type = f.getType();
                // Only String, int, byte and boolean fields are set; attributes naming fields of
                // other types are dropped. Numbers are trimmed, so " 5 " parses as 5, but a byte
                // value like 200 throws NumberFormatException out of create.
                if (type == String.class) {
                    f.set(target, value);
                } else if (type == int.class) {
                    f.setInt(target, Integer.parseInt(value.trim()));
                } else if (type == byte.class) {
                    f.setByte(target, Byte.parseByte(value.trim()));
                } else if (type == boolean.class) {
                    // Only "true" in any letter case gives true; "1" or "yes" give false.
                    f.setBoolean(target, Boolean.parseBoolean(value.trim()));
                }
            } catch (NoSuchFieldException ignored) {
            } catch (IllegalAccessException ex) {
                // A public field that refuses the write, such as a final one, is turned into an
                // unchecked error.
                throw new IllegalStateException(ex);
            }
        }
        return target;
    }

    private static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Scans direct children only and skips text and comment nodes; because getNodeName keeps any
     * prefix, an element written as d:mapping does not match "mapping".
     */
    private static List<Element> children(Element parent, String name) {
        List<Element> ret = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && name.equals(nodes.item(i).getNodeName())) {
                ret.add((Element) nodes.item(i));
            }
        }
        return ret;
    }
}
