/*
 * A watch list as exchanged in XML: id, name, row template, editable and enabled flags, display
 * order and its data set. JAXB binds the fields directly, and no constructor sets dataSet or
 * enabled, so dataSet stays null unless unmarshalled and enabled stays false until setEnabled.
 */
package com.lanvovel.nf2sl.data.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class WatchListDto {

    private int id;
    private String name;
    private boolean editable;
    private boolean enabled;
    private int order;
    private WatchListTemplate template;
    private DataSetDto dataSet;

    /**
     * Used by JAXB.
     */
    WatchListDto() {
    }

    /**
     * An editable list, filled by a person on the controller.
     */
    public WatchListDto(int id, String name, WatchListTemplate template) {
        // Defaults editable to true and order to 0.
        this(id, name, template, true, 0);
    }

    public WatchListDto(int id, String name, WatchListTemplate template, boolean editable, int order) {
        this.id = id;
        this.name = name;
        this.template = template;
        this.editable = editable;
        this.order = order;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public DataSetDto getDataSet() {
        return dataSet;
    }
}
