package com.lanvovel.nf2sl.web.entity;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The controller's server configuration.
 */
@XmlRootElement(name = "config")
public class ConfigElement {
}
