// Stand-in for the maker's database utilities (not available): sorts a database failure into a kind, from the SQLException behind it.
package com.evvalio.standardinfrastructure.database;

import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLDataException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLRecoverableException;
import java.sql.SQLSyntaxErrorException;
import java.sql.SQLTransientConnectionException;
import java.sql.SQLTransientException;

public class DBExceptionTranslator {

	/** Not a recognised database failure. */
	public static final int UNKNOWN = 0;
	/** A lock timeout, deadlock or other transient failure: worth retrying. */
	public static final int TRANSIENT = 1;
	/** A constraint violation: retrying will not help. */
	public static final int CONSTRAINT_VIOLATION = 2;
	/** A bad statement or bad data: retrying will not help. */
	public static final int STATEMENT_ERROR = 4;
	/** The connection to the database failed (the "adapter issue"): retry in a new transaction. */
	public static final int CONNECTION_FAILURE = 17;

	private DBExceptionTranslator() {
	}

	/**
	 * @return the kind of the first SQLException in the cause chain of t, or UNKNOWN
	 */
	public static int classifyDBException(Throwable t) {
		for (Throwable c = t; c != null; c = (c.getCause() == c ? null : c.getCause())) {
			if (c instanceof SQLException) {
				return classify((SQLException) c);
			}
		}
		return UNKNOWN;
	}

	private static int classify(SQLException e) {
		String state = e.getSQLState() == null ? "" : e.getSQLState();
		if (e instanceof SQLTransientConnectionException || e instanceof SQLNonTransientConnectionException
				|| e instanceof SQLRecoverableException || state.startsWith("08")) {
			return CONNECTION_FAILURE;
		}
		if (e instanceof SQLIntegrityConstraintViolationException || state.startsWith("23")) {
			return CONSTRAINT_VIOLATION;
		}
		if (e instanceof SQLSyntaxErrorException || e instanceof SQLDataException
				|| state.startsWith("42") || state.startsWith("22")) {
			return STATEMENT_ERROR;
		}
		if (e instanceof SQLTransientException || state.startsWith("40") || state.startsWith("HYT")) {
			return TRANSIENT;
		}
		return UNKNOWN;
	}
}
