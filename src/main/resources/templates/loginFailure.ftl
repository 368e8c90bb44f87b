<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Arena sign-in</title></head>
<body>
<h1>Sign-in failed</h1>
<#list errors![] as error>
<p>${error}</p>
</#list>
<p><a href="${retryLink}">Try again</a></p>
</body>
</html>
