{
  "versionCode": 2,
  "versionName": "1.1",
  "apkUrl": "https://beer-map.example/download/app-release.apk",
  "required": false,
  "changelog": "Rychlejší mapa míst a oznámení o nových výletech."
}
