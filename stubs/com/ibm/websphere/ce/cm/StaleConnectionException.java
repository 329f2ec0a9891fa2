// Stand-in for WebSphere's StaleConnectionException (not available): a database connection that went stale.
package com.ibm.websphere.ce.cm;

import java.sql.SQLException;

public class StaleConnectionException extends SQLException {

    private static final long serialVersionUID = 1L;
}
