/*
 * Collects named health check items for XML output and keeps an overall status beside them: the
 * overall status comes from the first item added and becomes unhealthy once any unhealthy item
 * arrives.
 */
package com.ibm.vida.atlas.rest.health;

import com.ibm.vida.atlas.struct.health.HealthItem;
import com.ibm.vida.atlas.struct.health.HealthStatus;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "health")
@XmlAccessorType(XmlAccessType.FIELD)
public class Health {
    @XmlElement(name="overall-status")
    private HealthStatus m_overallStatus;

    @XmlElementWrapper(name="healthcheckitems")
    @XmlElement(name="item")
    private List<HealthItem> m_items;

    public Health() {
        m_items = new ArrayList<>();
    }

    public void addItem(String _name, HealthStatus _status) {
        addItem(_name, _status, null);
    }

    public void addItem(String _name, HealthStatus _status, String _details) {
        addItem(new HealthItem(_name, _status, _details));
    }

    public void addItem(HealthItem _item) {
        m_items.add(_item);
        // A later healthy item never overrides this, so adding healthy, unhealthy, healthy leaves
        // the overall status unhealthy; with no items it stays null.
        if (m_overallStatus == null || _item.status == HealthStatus.unhealthy) {
            m_overallStatus = _item.status;
        }
    }
}
