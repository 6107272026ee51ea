# String tables e0..e7 of the "/FR" pack (shared resources.md, section 2).
# Questions are built from small tables with a fixed-seed generator.

_s = 2024


def _rnd(k):
    global _s
    _s = (_s * 1103515245 + 12345) & 0x7fffffff
    return (_s >> 8) % k


def _mix(a):
    a = list(a)
    for i in range(len(a) - 1, 0, -1):
        j = _rnd(i + 1)
        a[i], a[j] = a[j], a[i]
    return a


def _q(text, right, wrongs):
    w = [x for x in dict.fromkeys(str(x) for x in wrongs) if x != str(right)]
    ans = ["*" + str(right)] + _mix(w)[:3]
    return [text] + _mix(ans)


def _near(c, cands=None, spread=5, step=1):
    if cands is None:
        cands = [c + d * step for d in range(-spread, spread + 1)]
    return [x for x in cands if x > 0 and x != c]


def _pairs(s):
    return [x.split(":") for x in s.split("|")]


def _facts(pairs, fmt, extra=()):
    out = []
    for p in pairs:
        out += _q(fmt % p[0], p[1], p[2:] or [x[1] for x in pairs] + list(extra))
    return out


def _calc(k):
    a, b = 12 + _rnd(78), 12 + _rnd(78)
    if k:
        a, b = max(a, b) + 5, min(a, b)
    return "Combien font %d %s %d ?" % (a, "+-"[k], b), a + b - 2 * b * k


# e0 (0..81)
E0 = ["-"] * 82
for _l in """\
0 Choisir
1 OK
2 Retour
4 Suite
6 Oui
7 Non
12 Activer le son ?
13 Son :
18 Oui
19 Non
20 Chargement
22 Appuyez sur 5
23 Quitter le jeu ?
25 Effacer le profil et tout recommencer ?
26 Testez votre culture générale !
27 Menu principal
28 Partie rapide
29 Carrière
30 Plus de jeux
31 Son
32 Aide
34 À propos
37 Quitter
38 Nom :
39 Votre nom
40 Choisissez un candidat
42 Tapez 4 lettres au plus avec le clavier.
43 Statistiques
44 Nom
45 Gains
46 Record
47 Niveau
48 Cagnotte
50 Nouveau profil
51 Continuer
52 Nouvelle partie
56 Débutant
57 Amateur
58 Confirmé
59 Champion
60 Gagnez d'abord le niveau $.
61 Qualifiée !
62 Qualifié !
73 Reprendre
75 Retour au menu ?
76 Rejouer ce niveau ?
77 Bravo ! Vous avez gagné les quatre niveaux. Vous êtes un vrai champion !
79 Manche 1 : buzzez avec 5 puis choisissez la bonne réponse. 9 points pour se qualifier.
80 Manche 2 : choisissez un thème et donnez 4 bonnes réponses de suite en 60 secondes.
81 Finale : gardez la main ou passez, puis tapez le mot au clavier. 12 points pour gagner.""".split("\n"):
    _i, _t = _l.split(" ", 1)
    E0[int(_i) - 0] = _t

# e1 (82..94)
E1 = [
    "Jeu de culture générale\nVersion #",
    "Affrontez trois adversaires en trois manches.",
    "Manche 1 : 9 points pour se qualifier.",
    "Manche 2 : 4 bonnes réponses de suite en 60 secondes.",
    "Finale : trouvez le mot caché. 12 points pour gagner.",
    "Quatre niveaux : Débutant, Amateur, Confirmé et Champion.",
    "Chaque niveau gagné rapporte un bonus.",
    "Flèches : choisir.\n5 : valider.",
    "Tapez les lettres comme pour écrire un SMS.",
    "Votre profil et vos progrès sont enregistrés.",
    "Plus de 250 questions.",
    "Questions et textes originaux.",
    "Merci d'avoir joué !",
]

# e2 mode 1
E2 = []
E2 += _facts(_pairs(
    "hennit:le cheval|brait:l'âne|miaule:le chat|aboie:le chien|"
    "rugit:le lion|bêle:le mouton|meugle:la vache|coasse:la grenouille|"
    "barrit:l'éléphant|caquette:la poule|hulule:la chouette|"
    "croasse:le corbeau"), "Quel animal %s ?")
for m, d in _pairs("janvier:31|avril:30|juin:30|août:31|septembre:30|"
                   "octobre:31|décembre:31"):
    E2 += _q("Combien de jours compte le mois d%s ?"
             % (("e ", "'")[m[0] in "ao"] + m), d,
             ["28", "29", "30", "31"])
E2 += _q("Combien de jours compte février hors année bissextile ?", 28,
         [29, 30, 31])
for e, y in _pairs(
        "la prise de la Bastille:1789|l'arrivée de Colomb en Amérique:1492|"
        "le premier pas sur la Lune:1969|la chute du mur de Berlin:1989|"
        "la bataille de Marignan:1515|le sacre de Charlemagne:800|"
        "l'armistice de la Grande Guerre:1918|"
        "l'arrivée des billets en euros:2002|"
        "la fin de la Seconde Guerre mondiale:1945|"
        "le sacre de Napoléon Ier:1804"):
    E2 += _q("En quelle année a eu lieu %s ?" % e, y,
             _near(int(y), spread=12))
E2 += _facts(_pairs("bleu et le jaune:vert|rouge et le jaune:orange|"
                    "rouge et le bleu:violet|noir et le blanc:gris|"
                    "rouge et le blanc:rose"),
             "En peinture, le %s donnent ?", ["marron"])
E2 += _facts(_pairs(
    "du Japon:Tokyo:Osaka:Kyoto:Séoul|du Canada:Ottawa:Toronto:Montréal:"
    "Vancouver|du Brésil:Brasilia:Rio:São Paulo:Lima|de l'Australie:"
    "Canberra:Sydney:Melbourne:Perth|de l'Égypte:Le Caire:Alexandrie:"
    "Tunis:Rabat|du Maroc:Rabat:Casablanca:Marrakech:Alger|de la Turquie:"
    "Ankara:Istanbul:Izmir:Athènes|de l'Inde:New Delhi:Mumbai:Calcutta:"
    "Karachi|de la Chine:Pékin:Shanghai:Hong Kong:Tokyo|des États-Unis:"
    "Washington:New York:Chicago:Boston|de la Suisse:Berne:Genève:Zurich:"
    "Lausanne|du Nigeria:Abuja:Lagos:Accra:Dakar"),
    "Quelle est la capitale %s ?")
for a, n in _pairs("une araignée:8|une fourmi:6|un crabe:10|"
                   "une autruche:2|un chat:4|un scorpion:8"):
    E2 += _q("Combien de pattes a %s ?" % a, n, [0, 2, 4, 6, 8, 10])
_ar = ("Quelle est la moitié de %d ?:10:90:2:1:1|"
       "Quel est le double de %d ?:13:87:1:2:1|"
       "Combien de minutes en %d heures ?:2:8:1:60:10|"
       "Combien de centimètres dans %d mètres ?:2:8:1:100:100|"
       "Combien de secondes en %d minutes ?:2:8:1:60:10")
i = 0
while len(E2) < 450:
    k = i % 10
    a, b, st = 12 + _rnd(78), 3 + _rnd(10), 1
    if k < 2:
        t, c = _calc(k)
    elif k == 2:
        a = 3 + _rnd(10)
        t, c = "Combien font %d × %d ?" % (a, b), a * b
    elif k == 3:
        t, c = "Quel est le carré de %d ?" % (b + 1), (b + 1) ** 2
    elif k == 4:
        p = (10, 20, 25, 50)[b % 4]
        a = 100 * (1 + _rnd(9)) + (0, 20, 40, 60, 80)[_rnd(5)] * (b % 4 != 2)
        t, c = "Combien font %d pour cent de %d ?" % (p, a), p * a // 100
    else:
        f, lo, n, qm, cm, st = _pairs(_ar)[k - 5]
        a = int(lo) + _rnd(int(n))
        t, c = f % (a * int(qm)), a * int(cm)
    if t not in E2[::5]:
        E2 += _q(t, c, _near(c, spread=4, step=int(st)))
        i += 1

# e4 / e5 mode 2
E4 = ["Calcul", "Tables", "Capitales", "Continents", "Animaux", "Anglais",
      "Chimie", "Planètes", "Calendrier", "Géométrie", "Contraires",
      "Musique"]
E5 = []
for i in range(12):                                   # 0 Calcul
    t, c = _calc(i % 2)
    E5 += _q(t, c, _near(c, [c + d for d in (-10, -2, -1, 1, 2, 10)]))
_seen = set()
while len(_seen) < 12:                                # 1 Tables
    a, b = 4 + _rnd(9), 4 + _rnd(9)
    if (a, b) in _seen:
        continue
    _seen.add((a, b))
    c = a * b
    E5 += _q("Combien font %d × %d ?" % (a, b), c,
             _near(c, [c + a, c - a, c + b, c - b, c + 1, c - 1, c + 10]))
E5 += _facts(_pairs(
    "de la France:Paris|de l'Espagne:Madrid|de l'Italie:Rome|"
    "de l'Allemagne:Berlin|du Portugal:Lisbonne|de la Belgique:Bruxelles|"
    "des Pays-Bas:Amsterdam|de l'Autriche:Vienne|de la Suède:Stockholm|"
    "de la Norvège:Oslo|de la Grèce:Athènes|de la Pologne:Varsovie"),
    "Quelle est la capitale %s ?")
E5 += _facts(_pairs(
    "le Pérou:Amérique|le Kenya:Afrique|le Japon:Asie|la Norvège:Europe|"
    "l'Australie:Océanie|le Canada:Amérique|l'Inde:Asie|le Maroc:Afrique|"
    "la Pologne:Europe|le Chili:Amérique|la Thaïlande:Asie|"
    "le Sénégal:Afrique"), "Sur quel continent se trouve %s ?")
E5 += _facts(_pairs(
    "du chat:chaton|du chien:chiot|de la vache:veau|du cheval:poulain|"
    "du mouton:agneau|de la chèvre:chevreau|du lapin:lapereau|"
    "du canard:caneton|de la poule:poussin|de l'ours:ourson|"
    "du lion:lionceau|du cochon:porcelet"),
    "Comment s'appelle le petit %s ?")
E5 += _facts(_pairs(
    "chien:dog|chat:cat|maison:house|pomme:apple|rouge:red|eau:water|"
    "livre:book|soleil:sun|lune:moon|arbre:tree|oiseau:bird|cheval:horse"),
    "Comment dit-on \"%s\" en anglais ?")
E5 += _facts(_pairs(
    "de l'or:Au|de l'argent:Ag|du fer:Fe|du cuivre:Cu|du plomb:Pb|"
    "du sodium:Na|du potassium:K|de l'oxygène:O|de l'hydrogène:H|"
    "du carbone:C|de l'azote:N|du mercure:Hg"),
    "Quel est le symbole chimique %s ?")
_pl = "Mercure Vénus Terre Mars Jupiter Saturne Uranus Neptune".split()
for i in range(7):
    E5 += _q("Quelle planète suit %s%s en s'éloignant du Soleil ?"
             % ("la " * (i == 2), _pl[i]), _pl[i + 1], _pl[:i] + _pl[i + 2:])
for t, c in _pairs("est la plus proche du Soleil:Mercure|"
                   "est la plus grande:Jupiter|"
                   "est surnommée la planète rouge:Mars|"
                   "est la plus éloignée du Soleil:Neptune|"
                   "a les plus grands anneaux:Saturne"):
    E5 += _q("Quelle planète %s ?" % t, c, _pl)
_mo = ("janvier février mars avril mai juin juillet août septembre octobre "
       "novembre décembre").split()
for i in _mix(range(12))[:6]:
    E5 += _q("Quel mois vient après %s ?" % _mo[i], _mo[(i + 1) % 12],
             [_mo[(i + d) % 12] for d in (-1, 2, 3, 6)])
for i in range(3):
    a = 2 + _rnd(8)
    E5 += _q("Combien de jours en %d semaines ?" % a, 7 * a, _near(7 * a))
for i in range(3):
    a = 2 + _rnd(6)
    E5 += _q("Combien d'heures en %d jours ?" % a, 24 * a,
             _near(24 * a, spread=3, step=6))
for t, n in _pairs("triangle:3|carré:4|pentagone:5|hexagone:6|heptagone:7|"
                   "octogone:8|décagone:10|dodécagone:12|faces a un cube:6|"
                   "arêtes a un cube:12|sommets a un cube:8|"
                   "faces a un tétraèdre:4"):
    t = t if " " in t else "côtés a un " + t
    E5 += _q(("Combien de %s ?" % t).replace("de a", "d'a"), n,
             [x for x in _near(int(n), spread=3) if x > 2])
_ct = _pairs("chaud:froid|grand:petit|haut:bas|plein:vide|lent:rapide|"
             "dur:mou|riche:pauvre|jeune:vieux|lourd:léger|long:court|"
             "propre:sale|large:étroit")
E5 += _facts(_ct, "Quel est le contraire de \"%s\" ?")
_no = "do ré mi fa sol la si".split()
for i in range(12):
    j, d = (i, 1) if i < 7 else (i - 6, -1)
    E5 += _q("Dans la gamme, quelle note %s %s ?" % (("suit", "précède")[i > 6],
             _no[j]), _no[(j + d) % 7], _no[:j] + _no[j + 1:])

# e6 mode 4
E6 = []
for g in (
        "ANIMAUX|CHAMEAU:Animal du désert qui porte deux bosses.|"
        "ÉLÉPHANT:Le plus gros animal terrestre, il a une trompe.|"
        "ABEILLE:Insecte qui fabrique le miel.|"
        "MANCHOT:Oiseau noir et blanc de l'Antarctique qui ne vole pas.|"
        "ESCARGOT:Il avance lentement et porte sa coquille.",
        "GÉOGRAPHIE|SEINE:Fleuve qui traverse Paris.|"
        "LOIRE:Le plus long fleuve de France.|"
        "SAHARA:Le plus grand désert chaud du monde.|"
        "EVEREST:La plus haute montagne du monde.|"
        "NIL:Grand fleuve qui traverse l'Égypte.",
        "SCIENCES|SOLEIL:L'étoile la plus proche de la Terre.|"
        "LUNE:Le satellite naturel de la Terre.|"
        "AIMANT:Objet qui attire le fer.|GLACE:De l'eau devenue solide.",
        "CORPS|COEUR:Organe qui pompe le sang.|"
        "CERVEAU:Organe qui pense, protégé par le crâne.",
        "OBJETS|PARAPLUIE:On l'ouvre quand il pleut.|"
        "BOUSSOLE:Son aiguille indique le nord.|"
        "HORLOGE:Accrochée au mur, elle donne l'heure.",
        "SPORT|JUDO:Sport de combat japonais où l'on porte une ceinture.|"
        "TENNIS:Sport de raquette joué à Roland-Garros.|"
        "RUGBY:Sport d'équipe joué avec un ballon ovale.|"
        "MARATHON:Course à pied de 42,195 kilomètres.",
        "MUSIQUE|PIANO:Instrument à touches noires et blanches.|"
        "VIOLON:Instrument à cordes joué avec un archet.|"
        "TAMBOUR:Instrument sur lequel on frappe.",
        "CUISINE|CROISSANT:Viennoiserie en forme de lune.|"
        "FROMAGE:Le brie ou le comté, par exemple.",
        "NATURE|VOLCAN:Montagne qui peut cracher de la lave.|"
        "AUTOMNE:Saison où les feuilles tombent."):
    th, *ws = g.split("|")
    for w, q in (x.split(":") for x in ws):
        E6 += [th, "%d lettres" % len(w), q, w,
               "Première lettre : " + w[0], "Dernière lettre : " + w[-1]]

# e3 (82..136)
E3 = ["-"] * 55
for _l in """\
84 Bienvenue ! Quatre candidats s'affrontent aujourd'hui. Les trois premiers à 9 points iront en manche 2.
85 Attention, c'est parti !
87 Attention, question !
88 Écoutez bien...
89 Bravo % ! +* point{
90 Exact ! +* point{ pour %
91 Bonne réponse, % !
92 Faux, % !
93 Mauvaise réponse !
96 Dommage, c'est fini pour vous. Retentez votre chance !
97 Votre adversaire l'emporte. À la prochaine fois !
100 Temps écoulé !
102 Manche 2 ! Trois candidats et quatre thèmes au choix.
103 Choisissez un thème.
104 Votre adversaire choisit.
105 À vous de choisir !
106 Thème choisi : #.
107 Donnez 4 bonnes réponses de suite en 60 secondes.
108 Une erreur et la série repart de zéro. Top !
109 4 sur 4, bravo !
110 Fini ! Meilleure série : _
115 Buzzez avec 5 puis choisissez. 9 points pour se qualifier.
116 Une place pour % !
117 Bravo, vous êtes qualifié pour la manche suivante !
118 On reprend !
119 Place à la finale, en duel !
120 Le premier à 12 points gagne la partie.
121 Quand vous avez la main, répondez ou passez.
122 Tapez le mot au clavier, comme un SMS.
123 Vous avez la main. Thème :
124 Question suivante !
125 Première question. Bonne chance !
126 Écoutez la question.
127 Bonne réponse !
128 C'est exact !
129 Réponse juste !
130 Mauvaise réponse !
131 Non, ce n'est pas ça !
132 Voulez-vous répondre ?
133 Quelle belle partie !
134 Bravo *, vous remportez la finale !@
135 La réponse était : #
136 Niveau ~ réussi ! Vous gagnez un bonus de $.""".split("\n"):
    _i, _t = _l.split(" ", 1)
    E3[int(_i) - 82] = _t

# e7
E7 = ["Luc", "Max", "Léa", "Zoé"]

TABLES = [E0, E1, E2, E3, E4, E5, E6, E7]
