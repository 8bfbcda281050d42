// Stand-in for the interface of org.mule.extensions:mule-extensions-api, whose artifact is not
// served. Mule 3.9 needs only the type and this one method to boot.
package org.mule.extension;

import java.util.List;

public interface ExtensionManager
{

    List discoverExtensions(ClassLoader classLoader);
}
