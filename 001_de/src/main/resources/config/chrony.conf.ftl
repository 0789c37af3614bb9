<#-- /etc/chrony/chrony.conf from an NtpConfiguration -->
# written by the STB service
driftfile /var/lib/chrony/chrony.drift
makestep 1 3
rtcsync
<#if useNtp>
server ${ntpServerAddress}<#if ntpServerPort??> port ${ntpServerPort?c}</#if> iburst
</#if>
