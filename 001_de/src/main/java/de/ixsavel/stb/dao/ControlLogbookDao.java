/*
 * JDBI logbook DAO whose tableName() points the inherited logbook operations at the CONTROL_LOGS
 * table.
 */
package de.ixsavel.stb.dao;

import org.skife.jdbi.v2.sqlobject.stringtemplate.UseStringTemplate3StatementLocator;

@UseStringTemplate3StatementLocator
public interface ControlLogbookDao extends LogbookDao {

    @Override
    default String tableName() {
        return "CONTROL_LOGS";
    }

}
