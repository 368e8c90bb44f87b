<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Arena sign-in</title></head>
<body>
<h1>Signed in</h1>
<p>You are signed in to Arena as <b>${username!""}</b>. You can close this page and return to the IDE.</p>
</body>
</html>
