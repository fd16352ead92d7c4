/*
 * Turns the paramsinfo XML into a ParamInfo tree. parse builds the DOM, then walks each device
 * element, its param elements and each param's value elements, copying attributes into XMLDevice,
 * XMLParam and XMLValue objects in file order. Three helpers serve that walk: children picks
 * direct element children by tag, attribute maps an absent attribute to null, and texts reads the
 * language attribute fixed by the constructor. Parser setup errors and XML syntax errors both come
 * out as IOException, so callers catch one exception type.
 */
package com.elvetia.pult;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads the parameter descriptions (res/raw/paramsinfo) with the platform's DOM parser. Every
 * text is given as a "ru" and an "en" attribute; lang picks one of them.
 *
 * <paramsinfo>
 *   <device id="T" type="detectors" paramref="...">
 *     <name ru="..." en="..."/>
 *     <param id="Temp" visibility="State Mode" flag="1">
 *       <value dt="enum" paramref="..."><name ru="..." en="..."/><item ru="..." en="..."/></value>
 *     </param>
 *   </device>
 *   <virtual ru="..." en="..."/>
 * </paramsinfo>
 */
class XMLDOMParser
{
    File file;
    String lang;

    XMLDOMParser(File t_file, int t_lang)
    {
        file = t_file;
        // Any value other than LANG_RUS, including an unknown one, selects English.
        lang = (t_lang == GlobalVars.LANG_RUS) ? "ru" : "en";
    }

    ParamInfo parse() throws IOException
    {
        org.w3c.dom.Element root;
        try
        {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        }
        catch (ParserConfigurationException | SAXException ex)
        {
            // The parser's exception is kept as the cause, so its message stays reachable through
            // getCause.
            throw new IOException(ex);
        }

        ParamInfo paramInfo = new ParamInfo();
        for (org.w3c.dom.Element deviceNode : children(root, "device"))
        {
            XMLDevice device = new XMLDevice();
            device.id = deviceNode.getAttribute("id");
            // DOM getAttribute returns an empty string for a missing attribute, so a missing id
            // stays empty while a missing type becomes "unknown".
            device.type = deviceNode.hasAttribute("type") ? deviceNode.getAttribute("type") : "unknown";
            device.paramref = attribute(deviceNode, "paramref");
            device.info = texts(deviceNode, "name");
            for (org.w3c.dom.Element paramNode : children(deviceNode, "param"))
            {
                XMLParam param = new XMLParam();
                param.id = paramNode.getAttribute("id");
                param.flag = attribute(paramNode, "flag");
                String visibility = attribute(paramNode, "visibility");
                // trim before splitting on whitespace runs turns " State  Mode" into [State,
                // Mode]; without it a leading space would add an empty first entry, and a blank
                // attribute still yields one empty entry.
                if (visibility != null)
                    param.visibility = new ArrayList<String>(Arrays.asList(visibility.trim().split("\\s+")));
                // Only direct value children count, so a value element nested deeper is not read.
                for (org.w3c.dom.Element valueNode : children(paramNode, "value"))
                {
                    XMLValue value = new XMLValue();
                    value.dt = valueNode.hasAttribute("dt") ? valueNode.getAttribute("dt") : "unknown";
                    value.paramref = attribute(valueNode, "paramref");
                    value.info = texts(valueNode, "name");
                    value.list = texts(valueNode, "item");
                    param.values.add(value);
                }
                device.params.add(param);
            }
            paramInfo.devices.add(device);
        }
        // virtual elements are read only as direct children of the root.
        paramInfo.virtualDevices = texts(root, "virtual");
        return paramInfo;
    }

    static String attribute(org.w3c.dom.Element node, String name)
    {
        // Null, unlike getAttribute's empty string, lets callers tell an absent attribute from an
        // empty one, as the visibility check in parse does.
        return node.hasAttribute(name) ? node.getAttribute(name) : null;
    }

    /**
     * The texts in the chosen language of the direct children with this tag, in file order.
     */
    ArrayList<String> texts(org.w3c.dom.Element parent, String tag)
    {
        ArrayList<String> result = new ArrayList<String>();
        for (org.w3c.dom.Element node : children(parent, tag))
            result.add(node.getAttribute(lang));
        return result;
    }

    static ArrayList<org.w3c.dom.Element> children(org.w3c.dom.Element parent, String tag)
    {
        ArrayList<org.w3c.dom.Element> result = new ArrayList<org.w3c.dom.Element>();
        NodeList nodes = parent.getChildNodes();
        // getChildNodes also returns text and comment nodes, so the type check keeps only
        // elements; the tag is matched by exact node name.
        for (int ii = 0; ii < nodes.getLength(); ii++)
        {
            Node node = nodes.item(ii);
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(tag))
                result.add((org.w3c.dom.Element) node);
        }
        return result;
    }
}
