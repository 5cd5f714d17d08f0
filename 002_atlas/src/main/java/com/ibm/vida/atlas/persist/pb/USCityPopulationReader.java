package com.ibm.vida.atlas.persist.pb;

import com.ibm.vida.atlas.persist.util.IResourceResolver;
import com.ibm.vida.atlas.utils.NameUtils;
import com.ibm.vida.atlas.utils.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the population of US cities, keyed by PB key, from a tab separated file.
 */
public class USCityPopulationReader {

    private static final String SEPARATOR = "\t";
    /**
     * Column indexes are fixed and no header line is skipped: every line must have a key in column
     * 0 and an integer population in column 3.
     */
    private static final int PBKEY = 0;
    private static final int POPULATION = 3;

    private static final Logger LOGGER = LoggerFactory.getLogger(USCityPopulationReader.class);

    protected IResourceResolver m_location;
    protected String            m_fileName;

    public USCityPopulationReader(IResourceResolver _location, String _fileName) {
        m_location = _location;
        m_fileName = _fileName;
    }

    /**
     * Reads from the location specified upon construction and returns
     * a map of PB key to population.
     *
     * @return map of PB key to population; empty or partial if the file is missing or cannot be read.
     */
    public Map<String, Integer> read() {
        long start = System.currentTimeMillis();
        Map<String, Integer> ret = new ConcurrentHashMap<String, Integer>();
        // Any failure is caught below, so read never throws. It returns whatever entries were
        // stored before the failure.
        try {
            IResourceResolver rs = m_location.resolve(m_fileName);
            if (rs == null || !rs.exists()) {
                LOGGER.error("Invalid US city population file specified: {}", m_fileName);
                return ret;
            }

            LOGGER.info("Reading US city population from {}", rs.getName());
            String line;
            try (BufferedReader br = new BufferedReader(new InputStreamReader(rs.getInputStream(), StandardCharsets.UTF_8))) {
                while ((line = br.readLine()) != null) {
                    line = NameUtils.normalize(line);
                    String[] column = StringUtils.safeSplit(line, SEPARATOR);  
                    // A non-numeric population, e.g. a header line, throws here and ends the read. A
                    // repeated key keeps the last value.
                    ret.put(column[PBKEY], Integer.parseInt(column[POPULATION]));
                }
            }
            
            LOGGER.info("[METRICS] Reading US city population in {} msec.", (System.currentTimeMillis()-start));
        }
        catch(Exception e) {
            LOGGER.error("USCityPopulationReader read error: {}",e);
        }
        return ret;
    }
}
