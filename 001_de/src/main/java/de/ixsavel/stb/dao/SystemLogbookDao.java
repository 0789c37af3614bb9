/*
 * Binds the shared LogbookDao to the SYSTEM_LOGS table, with statements located through
 * StringTemplate 3.
 */
package de.ixsavel.stb.dao;

import org.skife.jdbi.v2.sqlobject.stringtemplate.UseStringTemplate3StatementLocator;

@UseStringTemplate3StatementLocator
public interface SystemLogbookDao extends LogbookDao {
    @Override
    default String tableName(){
        return "SYSTEM_LOGS";
    }
}
