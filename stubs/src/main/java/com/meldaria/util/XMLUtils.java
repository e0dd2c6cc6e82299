// Stand-in for the host ERP platform: reads and writes request/response values on jdom elements.
package com.meldaria.util;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public final class XMLUtils {

    private XMLUtils() {
    }

    public static Element getChild(Element parent, String name) {
        return parent.getChild(name);
    }

    public static Element getRequiredChild(Element parent, String name) throws Exception {
        Element child = parent.getChild(name);
        if (child == null) {
            throw new Exception("Elemento obrigatório '" + name + "' não informado em '" + parent.getName() + "'.");
        }
        return child;
    }

    public static String getAttributeAsString(Element e, String name) {
        return e.getAttributeValue(name);
    }

    public static String getAttributeAsString(Element e, String name, boolean trim) {
        String value = e.getAttributeValue(name);
        return trim && value != null ? value.trim() : value;
    }

    public static String getRequiredAttributeAsString(Element e, String name) throws Exception {
        String value = e.getAttributeValue(name);
        if (value == null) {
            throw missingAttribute(e, name);
        }
        return value;
    }

    public static BigDecimal getAttributeAsBigDecimal(Element e, String name) {
        return toBigDecimal(e.getAttributeValue(name));
    }

    public static BigDecimal getAttributeAsBigDecimalOrZero(Element e, String name) {
        BigDecimal value = getAttributeAsBigDecimal(e, name);
        return value == null ? BigDecimal.ZERO : value;
    }

    public static BigDecimal getRequiredAttributeAsBigDecimal(Element e, String name) throws Exception {
        BigDecimal value = getAttributeAsBigDecimal(e, name);
        if (value == null) {
            throw missingAttribute(e, name);
        }
        return value;
    }

    public static boolean getAttributeAsBoolean(Element e, String name) {
        String value = e.getAttributeValue(name);
        return "true".equalsIgnoreCase(value) || "S".equalsIgnoreCase(value);
    }

    public static Timestamp getAttributeAsTimestamp(Element e, String name) throws Exception {
        String value = e.getAttributeValue(name);
        return value == null || value.trim().isEmpty() ? null : TimeUtils.buildTimestamp(value.trim());
    }

    public static String getContentAsString(Element e) {
        return e == null ? null : e.getText();
    }

    public static BigDecimal getContentAsBigDecimal(Element e) {
        return e == null ? null : toBigDecimal(e.getText());
    }

    public static String getContentChildAsString(Element parent, String name) {
        return getContentAsString(parent.getChild(name));
    }

    public static BigDecimal getContentChildAsBigDecimal(Element parent, String name) {
        return getContentAsBigDecimal(parent.getChild(name));
    }

    public static String getRequiredContentChildAsString(Element parent, String name) throws Exception {
        return getRequiredChild(parent, name).getText();
    }

    public static BigDecimal getRequiredContentChildAsBigDecimal(Element parent, String name) throws Exception {
        BigDecimal value = getContentAsBigDecimal(getRequiredChild(parent, name));
        if (value == null) {
            throw new Exception("Campo obrigatório '" + name + "' sem valor em '" + parent.getName() + "'.");
        }
        return value;
    }

    /** The content of each child named childName, as numbers. */
    public static Collection<BigDecimal> getChildrenContentAsBigDecimalCollection(Element parent, String childName) {
        Collection<BigDecimal> values = new ArrayList<>();
        for (Object child : parent.getChildren(childName)) {
            BigDecimal value = getContentAsBigDecimal((Element) child);
            if (value != null) {
                values.add(value);
            }
        }
        return values;
    }

    /** The attribute attrName of each child named childName, as numbers. */
    public static Collection<BigDecimal> getChildrenContentAsBigDecimalCollection(Element parent, String childName, String attrName) {
        Collection<BigDecimal> values = new ArrayList<>();
        for (Object child : parent.getChildren(childName)) {
            BigDecimal value = getAttributeAsBigDecimal((Element) child, attrName);
            if (value != null) {
                values.add(value);
            }
        }
        return values;
    }

    /** Sets the attribute; a null value leaves it out. */
    public static void setAttibuteValue(Element e, String name, Object value) {
        if (value != null) {
            e.setAttribute(name, toText(value));
        }
    }

    public static void addAttributeElement(Element e, String name, Object value) {
        setAttibuteValue(e, name, value);
    }

    /** Adds a child element holding the value as text; a ResultSet gives its column of that name. */
    public static void addContentElement(Element parent, String name, Object value) {
        if (value instanceof ResultSet) {
            try {
                value = ((ResultSet) value).getObject(name);
            } catch (SQLException e) {
                throw new IllegalStateException("Coluna '" + name + "' não lida: " + e.getMessage(), e);
            }
        }
        Element child = new Element(name);
        if (value != null) {
            child.setText(toText(value));
        }
        parent.addContent(child);
    }

    public static void addCDATAContentElement(Element parent, String name, Object value) {
        Element child = new Element(name);
        if (value != null) {
            child.addContent(new CDATA(toText(value)));
        }
        parent.addContent(child);
    }

    public static void setText(Element e, int value) {
        e.setText(String.valueOf(value));
    }

    public static Document buildDocumentFromString(String xml) throws Exception {
        return new SAXBuilder().build(new StringReader(xml));
    }

    public static String elementToString(Element e) {
        return new XMLOutputter().outputString(e);
    }

    private static Exception missingAttribute(Element e, String name) {
        return new Exception("Atributo obrigatório '" + name + "' não informado em '" + e.getName() + "'.");
    }

    private static BigDecimal toBigDecimal(String text) {
        return text == null || text.trim().isEmpty() ? null : new BigDecimal(text.trim());
    }

    private static String toText(Object value) {
        if (value instanceof Timestamp) {
            return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format((Timestamp) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return String.valueOf(value);
    }
}
