<@subject>Excel report: ${report.name}</@subject>
<html>
<body>
<p>Report <b>${report.name}</b> for ${username} ran at ${reportRunTime} in ${reportRunDuration} and read ${reportRecordCount} values.</p>
<#list timeSeries as series>
<p>${series.namedRange}: ${series.startDate} to ${series.endDate}</p>
<ul>
<#list series.points as point>
<li>${point.name} (${point.deviceName}, ${point.xid})</li>
</#list>
</ul>
</#list>
<p>The workbook is attached.</p>
</body>
</html>
