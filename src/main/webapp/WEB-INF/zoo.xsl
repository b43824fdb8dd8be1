<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/*">
    <html>
      <head><title><xsl:value-of select="@name"/></title></head>
      <body>
        <h1><xsl:value-of select="@name"/></h1>
        <p>Habitat: <xsl:value-of select="@habitat"/></p>
        <p>Diet: <xsl:value-of select="@diet"/></p>
        <p><a href="zoo">Back to the zoo</a></p>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
