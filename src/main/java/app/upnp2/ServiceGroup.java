/*
 * A named, growable list of name/value ServiceItem entries; toString returns only the group name.
 */
package app.upnp2;

import java.util.ArrayList;
import java.util.List;

public class ServiceGroup
{
    public String name;

    public List items = new ArrayList();
    
    /**
     * Both fields start as empty strings, not null.
     */
    public static class ServiceItem {
        public String name = "";
        public String value = "";
    }

    public ServiceGroup (String name)
    {
        super();
        this.name = name;
    }
    
    public void addItem( ServiceItem item )
    {
        items.add( item );
    }
    
    @Override
    public String toString() {
        return name;
    }

}
