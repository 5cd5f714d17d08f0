/*
 * Creates SmarterMaps engine instances for the geo data service: the standard instance is timed
 * and its construction time logged at debug level, while the PB variant is built with no timing.
 */
package com.ibm.vida.atlas.smartermaps;

import com.ibm.athena.smartermaps.ISmarterMaps;
import com.ibm.athena.smartermaps.SmarterMaps;
import com.ibm.athena.smartermaps.SmarterMapsPB;

import org.apache.commons.lang.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SmarterMapsFactory
{

    private static final Logger LOGGER = LoggerFactory.getLogger(SmarterMapsFactory.class);

    ISmarterMaps createNewInstance()
    {
        // Stop and log sit in finally, so the elapsed time is logged even when the constructor
        // throws; getTime reports milliseconds.
        final StopWatch stopWatch = new StopWatch();
        stopWatch.start();

        try {

            return new SmarterMaps();

        } finally {

            stopWatch.stop();
            LOGGER.debug("SmatersMaps instance creation elapsed time: {} [ms]", stopWatch.getTime());
        }
    }

    ISmarterMaps createNewInstancePB()
    {
        return new SmarterMapsPB();
    }
}
