<!DOCTYPE html>
<html lang="fr"><head><meta charset="utf-8"><title>CyraRa</title><link rel="stylesheet" href="style.css"></head>
<body><h1>Bienvenue sur CyraRa</h1><p><a href="ancien.php">Ancienne page</a></p></body></html>
