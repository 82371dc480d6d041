#!/usr/bin/env python3
# Serveur local de substitution (stubs/server) : écrit les images de remplacement de data/tmdb/
# (affiches, fonds, logos, portraits) citées par data/tmdb.json, chacune un PNG d'une seule
# couleur, teinte tirée de l'id, taille selon le genre d'image. Usage : python3 images-tmdb.py
import colorsys, json, os, re, struct, zlib

ICI = os.path.dirname(os.path.abspath(__file__))
TAILLES = {"affiche": (20, 30), "fond": (32, 18), "logo": (40, 10), "personne": (20, 30)}


def png(largeur, hauteur, rgba):
    def bloc(type_, donnees):
        return struct.pack(">I", len(donnees)) + type_ + donnees + struct.pack(">I", zlib.crc32(type_ + donnees))
    lignes = b"".join(b"\0" + bytes(rgba) * largeur for _ in range(hauteur))
    return (b"\x89PNG\r\n\x1a\n" + bloc(b"IHDR", struct.pack(">IIBBBBB", largeur, hauteur, 8, 6, 0, 0, 0))
            + bloc(b"IDAT", zlib.compress(lignes, 9)) + bloc(b"IEND", b""))


with open(os.path.join(ICI, "data", "tmdb.json"), encoding="utf-8") as f:
    chemins = set(re.findall(r'"/([a-z]+-\d+\.png)"', f.read()))
os.makedirs(os.path.join(ICI, "data", "tmdb"), exist_ok=True)
for nom in sorted(chemins):
    genre, ident = re.match(r"([a-z]+)-(\d+)", nom).groups()
    r, g, b = colorsys.hsv_to_rgb(int(ident) * 37 % 360 / 360, 0.6, 0.8 if genre != "logo" else 1.0)
    # Un logo est clair et à demi transparent ; le reste est opaque.
    alpha = 160 if genre == "logo" else 255
    with open(os.path.join(ICI, "data", "tmdb", nom), "wb") as f:
        f.write(png(*TAILLES[genre], (int(r * 255), int(g * 255), int(b * 255), alpha)))
