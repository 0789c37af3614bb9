/*
 * Turns a query result into a Boolean by moving the cursor to the first row; the result is true
 * when that row exists.
 */
package de.ixsavel.stb.dao.mappers;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class ExistsMapper implements ResultSetMapper<Boolean> {

    @Override
    public Boolean map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        return r.first();
    }
}
