/*
 * Supplies the updater configuration; building it can throw IOException.
 */
package com.lanvovel.updater.config;

import java.io.IOException;

public interface IConfigurationFactory {

    IConfiguration getConfiguration() throws IOException;

}
