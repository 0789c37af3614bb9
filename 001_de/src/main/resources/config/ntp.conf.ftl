<#-- /etc/ntp.conf from an NtpConfiguration; ntpd has no port option, so the port is left out. -->
# written by the STB service
driftfile /var/lib/ntp/ntp.drift
restrict default nomodify notrap nopeer noquery
restrict 127.0.0.1
<#if useNtp>
server ${ntpServerAddress} iburst
</#if>
