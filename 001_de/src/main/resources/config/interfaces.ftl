<#-- /etc/network/interfaces (Debian ifupdown) from a NetworkConfiguration: cls1 is eth0, cls2 eth1;
     with useBridge both are ports of br0, which takes the settings of cls1. -->
<#macro iface name cfg>
<#if cfg.ipV4Enabled || cfg.ipV6Enabled>
auto ${name}
</#if>
<#if cfg.ipV4Enabled>
<#if cfg.ipV4AddressType == "STATIC">
iface ${name} inet static
    address ${cfg.ipV4IpAddress}
    netmask ${cfg.ipV4NetMask}
<#if cfg.ipV4Gateway?has_content>
    gateway ${cfg.ipV4Gateway}
</#if>
<#else>
iface ${name} inet dhcp
</#if>
<#nested>
</#if>
<#if cfg.ipV6Enabled>
iface ${name} inet6 dhcp
<#nested>
</#if>
</#macro>
# written by the STB service
auto lo
iface lo inet loopback

<#if useBridge>
iface eth0 inet manual
iface eth1 inet manual

<@iface "br0" cls1>
    bridge_ports eth0 eth1
</@iface>
<#else>
<@iface "eth0" cls1/>

<@iface "eth1" cls2/>
</#if>
