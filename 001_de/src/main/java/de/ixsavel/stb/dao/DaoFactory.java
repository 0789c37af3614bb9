/*
 * Single access point for the application's DAOs: device and profile stores, system configuration,
 * and the control and system logbooks.
 */
package de.ixsavel.stb.dao;

public interface DaoFactory {

    LogicalDeviceDao getLogicalDeviceDao();

    CommunicationProfileDao getCommunicationProfileDao();

    ControlProfileDao getControlProfileDao();

    ObeliskControlProfileDao getObeliskControlProfileDao();

    SystemConfigurationDao getSystemConfigurationDao();

    UpdateProfileDao getUpdateProfileDao();

    ControlLogbookDao getControlLogbookDao();

    SystemLogbookDao getSystemLogbookDao();

}
