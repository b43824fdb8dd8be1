<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/">
    <html>
      <head><title>Zoo</title></head>
      <body>
        <h1>Zoo</h1>
        <ul>
          <xsl:for-each select="/*/*">
            <li><a href="zoo?espece={local-name()}"><xsl:value-of select="@name"/></a></li>
          </xsl:for-each>
        </ul>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
