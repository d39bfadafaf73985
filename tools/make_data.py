#!/usr/bin/env python3
"""Writes the game's placeholder data into src/main/resources, in the formats the loaders read.

Run from the repository root: python3 tools/make_data.py
Art is blank: textures of one colour, figures that the MascotCapsule stand-in draws as boxes.
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def u16(v):
    return struct.pack("<H", v & 0xFFFF)


def u32(v):
    return struct.pack("<I", v)


def with_offsets(chunks):
    """u16 count, then each chunk's offset from the end of this header as u32, then the chunks."""
    out, pos = u16(len(chunks)), 0
    for chunk in chunks:
        out += u32(pos)
        pos += len(chunk)
    return out + b"".join(chunks)


# ---- textures (TextureCache): 4 textures of one colour, 8 bits a pixel
def texture(width, height, rgb565):
    count = width * height
    return u16(count // 2) + u16(width) + u16(height) + bytes([1]) + u16(8 << 8 | 0) + u16(rgb565) + bytes(count)


textures = [texture(8, 8, 0x7BEF), texture(8, 8, 0xAD55), texture(128, 128, 0xFFFF), texture(8, 8, 0x39E7)]
textures_file = with_offsets(textures + [b""])


# ---- figures and action tables, as the MascotCapsule stand-in reads them
def figure(x, y, w, h, rgb):
    return struct.pack("<hhHH", x, y, w, h) + bytes([rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255])


def actions(frames):
    return u16(len(frames)) + bytes(frames)


player_frames = [3] * 110
player_frames[0] = 7   # stand
player_frames[2] = 2   # turn
player_frames[7] = 2   # fire
player_frames[8] = 6   # reload
player_frames[12] = 1  # fall
player_frames[13] = 8  # down
enemy_frames = [3] * 35
enemy_frames[1] = 5    # aim and shoot
enemy_frames[5] = 8    # look around
SPRITES = [
    (figure(-57, -440, 114, 440, 0x30C030), actions(player_frames)),   # 0 player
    (figure(-40, -40, 80, 40, 0xFF8000), actions([3])),                # 1 mine
    (figure(-40, -20, 80, 40, 0xFFFF40), actions([3])),                # 2 lamp
    (figure(-57, -440, 114, 440, 0xD03030), actions(enemy_frames)),    # 3 enemy
    (figure(0, -460, 115, 460, 0x906030), actions([3, 3])),            # 4 door
    (figure(-20, -10, 40, 20, 0xFFFFFF), actions([3])),                # 5 shot
    (figure(-40, -40, 80, 40, 0x4060FF), actions([1, 30])),            # 6 camera
    (figure(-20, -20, 40, 40, 0x808080), actions([3])),                # 7
    (figure(-30, -30, 60, 30, 0xFF40FF), actions([20])),               # 8 laser
    (figure(-20, -20, 40, 40, 0x808080), actions([3])),                # 9
    (figure(-57, -230, 114, 230, 0x40E0E0), actions([5])),             # 10 prop
    (figure(-40, -200, 80, 200, 0x207020), actions([3])),              # 11 decoration
]
sprite_chunks = []
for fig, act in SPRITES:
    sprite_chunks.append(b"\0\0" + u32(0) + u32(len(fig)) + u32(len(fig) + len(act)) + fig + act + b"\0")
sprites_file = with_offsets(sprite_chunks)

# ---- tileset (StageView): 52 tile figures, one action table, and the empty last entry
TILE_COLORS = {0: 0x909090, 1: 0x707070, 3: 0x3050C0, 4: 0x303040, 49: 0x202020, 50: 0x402010}
tiles = 52
tileset = bytes([tiles])
for i in range(tiles):
    tileset += bytes([9 if i == 0 else 0, tiles, 0 if i in (0, 1) else 1])
entries = [figure(0, 0, 115, 115, TILE_COLORS.get(i, 0x606060)) for i in range(tiles)] + [actions([1]), b""]
tileset += with_offsets(entries)

# ---- the level (StageView): cells 115 units, actors stand on the row above a solid one
W, H = 48, 12
SOLID, SHADOW, WATER = 9, 1, 10
cells = [[0] * W for _ in range(H)]
for c in range(W):
    cells[0][c] = cells[H - 1][c] = SOLID
for r in range(H):
    cells[r][0] = cells[r][W - 1] = SOLID
for c in range(1, 8):
    cells[6][c] = SOLID          # the ledge the player starts on, above the guard
for c in range(14, 17):
    for r in range(7, 11):
        cells[r][c] = SHADOW
cells[10][27] = cells[10][28] = WATER
TILE_OF = {SOLID: 0, SHADOW: 4, WATER: 3}
layer1 = b"".join(bytes([TILE_OF.get(cells[r][c], 255) if r < H and c < W else 255 for c in range(W + 1)])
                  for r in range(H + 1))
layer0 = bytes([255] * ((W + 1) * (H + 1)))


def X(col):
    return col * 64 + 32


def Y(row):
    return row * 256 + 128


def record(type_, *args):
    return bytes([len(args) + 1]) + u16(type_) + b"".join(u16(a) for a in args)


# events: 1 trigger, 2 lamp, 3 camera, 4 timer, 5 watcher (no targets), 6 laser; 0 in a list is the lights
ACTORS = [
    record(1, 1, X(3), Y(5), 128, 1),                                            # player, facing right, sequence 1
    record(2, 2, X(4), Y(10), 4 | 128, 1, 0, 0, 0, 0, 0, 0, 2048),               # guard under the ledge
    record(2, 3, X(43), Y(10), 4 | 32, 0, 0, 0, 0, 0, -3, 3, 2048),                   # patrol (32: the camera does not look ahead to it)
    record(5, 4, X(33), Y(11), 0, 0, 3, 0),                                      # camera looking left, event 3
    record(6, 5, X(10), Y(10), 2, 1011, 0, 0),                                   # decoration (sprite 11)
    record(10, 6, X(20), Y(7), 0, 512, 1024, 1),                                 # trigger zone 2x4 cells, event 1
    record(11, 7, 150, 4, 0),                                                    # timer: 150 frames, then event 4
    record(12, 8, X(12), Y(9), 1024 | 2, 5),                                     # lights-on watcher, event 5
    record(50, 9, X(12), Y(2), 0, 0, 2),                                         # lamp, event 2
    record(51, 10, X(37), Y(11), 0, 0),                                          # mine
    record(54, 11, X(35), Y(2), 1, 0, 6, 6, 2048, 1, 1400, 0, -100 << 8),        # laser, off, event 6
    record(55, 12, X(24), Y(10), 4, 4),                                          # door, closed, sprite 4
    record(56, 13, X(39), Y(11), 0, 0),                                          # prop
    record(60, 14, X(30), Y(7), 768, 1024, 4, 450),                              # camera zone: view mode 4
    record(100, 1, 12),
    record(100, 2, 0, 7),
    record(100, 3, 4, 11),
    record(100, 4, 0),
    record(99, 5),
    record(100, 6, 11, 0),
]
level = u16(W) + u16(H) + layer1 + layer0 + bytes(sum(cells, [])) + u16(len(ACTORS)) + b"".join(ACTORS)
levels_file = with_offsets([level, b""])

# ---- actor scripts: 21 tables (0 player, 1+level enemies, 6+level lasers, 11+level props, 16+level cameras)
ARG16 = (2, 3, 4, 5, 7, 8, 12)


def c(command, arg=0):
    return bytes([command]) + (struct.pack("<h" if arg < 0 else "<H", arg) if command in ARG16 else bytes([arg]))


def entry(op, value, *commands):
    body = b"".join(commands)
    head = bytes([op]) + (b"" if op == 0 else bytes([value]) if op == 1 else u16(value))
    return head + bytes([len(body)]) + body


def always(*commands):
    return entry(0, None, *commands)


def at(count, *commands):
    return entry(1, count, *commands)


def when(value, *commands):
    return entry(3, value, *commands)


def part(flags=0, *entries):
    body = b"".join(entries)
    return bytes([5 + len(body)]) + u32(flags) + body


def seq(start=part(), loop=part(), end=part()):
    return start + loop + end


def table(count, sequences):
    out = bytes([count])
    for i in range(count):
        s = sequences.get(i, seq())
        out += u16(len(s)) + s
    return out


ANIM, QUEUE, MOVEX, MOVEY, FACE, AIMSPEED, ACTION, PLACE, END, EVENT, SIGNAL, STATE = 0, 1, 2, 3, 6, 7, 9, 10, 11, 12, 13, 14
UP, DOWN, FORWARD, BACK, KEY0, FIRE, FWD_UP, FWD_DOWN = 1, 2, 3, 4, 5, 6, 7, 9
FALLING, WALL, DOOR = 2 << 12, 4 << 12, 12 << 12
NOT = 128
ADJACENT, DOWNED_NEAR, NO_ROUNDS = 256, 512, 2048

# player (mask 0xF00F: keys in the low nibble, terrain in the top one)
S, WALK, BUMP, TURN, CROUCH, STANDUP, AIM, FIRE_, RELOAD, GRAB, HOLD, DROP, FALL = range(1, 14)
player = {
    S: seq(part(0, always(c(ANIM, 0), c(STATE, 12))),
           part(ADJACENT | DOWNED_NEAR | NO_ROUNDS,
                when(FALLING, c(QUEUE, FALL)),
                when(ADJACENT | FIRE, c(QUEUE, GRAB)),
                when(DOWNED_NEAR | FIRE, c(QUEUE, GRAB)),
                when(FIRE, c(QUEUE, AIM)),
                when(FWD_DOWN, c(QUEUE, DROP)),
                when(FORWARD, c(QUEUE, WALK)),
                when(BACK, c(QUEUE, TURN)),
                when(DOWN, c(QUEUE, CROUCH))),
           part(0, always(c(QUEUE, S)))),
    WALK: seq(part(0, when(WALL, c(QUEUE, BUMP)), when(DOOR, c(QUEUE, BUMP)), always(c(ANIM, 1))),
              part(),
              part(0, always(c(MOVEX, 256), c(EVENT, 506), c(QUEUE, S)))),
    BUMP: seq(part(0, always(c(ANIM, 2))), part(), part(0, always(c(QUEUE, S)))),
    TURN: seq(part(0, always(c(ANIM, 2), c(FACE, 2))), part(), part(0, always(c(QUEUE, S)))),
    CROUCH: seq(part(0, always(c(ANIM, 5), c(STATE, 2))),
                part(0, when(UP, c(QUEUE, STANDUP)), when(FWD_DOWN, c(QUEUE, DROP))),
                part(0, always(c(QUEUE, CROUCH)))),
    STANDUP: seq(part(0, always(c(ANIM, 6), c(STATE, 12))), part(), part(0, always(c(QUEUE, S)))),
    AIM: seq(part(0, always(c(ANIM, 76), c(ACTION, 1))),
             part(NO_ROUNDS,
                  when(NO_ROUNDS | FIRE, c(QUEUE, RELOAD)),
                  when(FIRE, c(QUEUE, FIRE_)),
                  when(UP, c(AIMSPEED, 200)),
                  when(DOWN, c(AIMSPEED, -200)),
                  when(KEY0, c(ACTION, 0), c(QUEUE, S)),
                  when(BACK, c(ACTION, 0), c(QUEUE, TURN))),
             part(0, always(c(QUEUE, AIM)))),
    FIRE_: seq(part(0, always(c(ANIM, 7), c(ACTION, 2))), part(0, at(1, c(ACTION, 1))), part(0, always(c(QUEUE, AIM)))),
    RELOAD: seq(part(0, always(c(ANIM, 8), c(ACTION, 7))), part(), part(0, always(c(QUEUE, AIM)))),
    GRAB: seq(part(0, always(c(ANIM, 9), c(ACTION, 4))), part(), part(0, always(c(QUEUE, HOLD)))),
    HOLD: seq(part(0, always(c(ANIM, 10), c(EVENT, 503))),
              part(0,
                   when(FIRE, c(ACTION, 4), c(QUEUE, STANDUP)),
                   when(DOWN, c(EVENT, 504), c(QUEUE, STANDUP)),
                   when(UP, c(EVENT, 505), c(QUEUE, STANDUP)),
                   when(FORWARD, c(EVENT, 500)),
                   when(BACK, c(EVENT, 501)),
                   when(FWD_UP, c(EVENT, 502)),
                   when(KEY0, c(EVENT, 507))),
              part(0, always(c(QUEUE, HOLD)))),
    DROP: seq(part(0, always(c(ANIM, 11), c(ACTION, 3))), part(), part(0, always(c(QUEUE, S)))),
    FALL: seq(part(0, always(c(ANIM, 12))), part(), part(0, always(c(MOVEY, 256), c(QUEUE, S)))),
}
for down in (180, 206, 207):
    player[down] = seq(part(0, always(c(ANIM, 13), c(ACTION, 0))))

# enemies (mask 0xF000: no keys); conditions 1 sees the player, 8 the player is behind
SEES, BEHIND = 1, 8
PATROL1, GUARD, PATROL2, PATROL3, LOOK, LOOK2, SEEN, SHOOT = 30, 31, 32, 33, 40, 41, 42, 43
step = seq(part(SEES, when(SEES, c(END)), always(c(ANIM, 3))), part(), part(0, always(c(MOVEX, 256), c(EVENT, 506))))
held = seq(part(0, always(c(ANIM, 32))), part(), part(0, always(c(QUEUE, 52))))
held_down = seq(part(0, always(c(ANIM, 25))), part(), part(0, always(c(QUEUE, 59))))
enemy = {
    8: seq(part(SEES, when(SEES, c(END)), always(c(ANIM, 4), c(FACE, 2)))),
    10: step, 11: step, 12: step, 13: step,
    22: seq(part(0, always(c(ANIM, 6)))),
    23: seq(part(0, always(c(ANIM, 7)))),
    24: seq(part(0, always(c(ANIM, 24), c(ACTION, 0)))),
    25: seq(part(0, always(c(ANIM, 25), c(ACTION, 0)))),
    PATROL1: seq(part(SEES, when(SEES, c(QUEUE, SEEN)), always(c(ANIM, 5), c(STATE, 2), c(PLACE, 3), c(QUEUE, PATROL2)))),
    PATROL2: seq(part(SEES, when(SEES, c(QUEUE, SEEN)), always(c(ANIM, 5), c(STATE, 3), c(PLACE, 3), c(QUEUE, PATROL3)))),
    PATROL3: seq(part(SEES, when(SEES, c(QUEUE, SEEN)), always(c(ANIM, 5), c(STATE, 1), c(PLACE, 3), c(QUEUE, PATROL1)))),
    GUARD: seq(part(SEES, when(SEES, c(QUEUE, SEEN)), always(c(ANIM, 0))), part(SEES, when(SEES, c(QUEUE, SEEN))),
               part(0, always(c(QUEUE, GUARD)))),
    LOOK: seq(part(SEES, when(SEES, c(QUEUE, SEEN)), always(c(ANIM, 5))), part(SEES, when(SEES, c(QUEUE, SEEN))),
              part(0, always(c(FACE, 2), c(QUEUE, LOOK2)))),
    LOOK2: seq(part(SEES, when(SEES, c(QUEUE, SEEN)), always(c(ANIM, 5))), part(SEES, when(SEES, c(QUEUE, SEEN))),
               part(0, always(c(FACE, 2), c(QUEUE, PATROL1)))),
    SEEN: seq(part(BEHIND, when(BEHIND, c(FACE, 2)), always(c(ANIM, 1), c(SIGNAL, 3), c(ACTION, 1), c(STATE, 4))),
              part(),
              part(SEES, when(SEES, c(ACTION, 2), c(QUEUE, SHOOT)), when(SEES | NOT, c(ACTION, 0), c(QUEUE, LOOK)))),
    SHOOT: seq(part(SEES, always(c(ANIM, 1))), part(0, at(1, c(ACTION, 1))),
               part(SEES, when(SEES, c(ACTION, 2), c(QUEUE, SHOOT)), when(SEES | NOT, c(ACTION, 0), c(QUEUE, LOOK)))),
    51: seq(part(0, always(c(ANIM, 31))), part(), part(0, always(c(QUEUE, 52)))),
    52: seq(part(0, always(c(ANIM, 31))), part(), part(0, always(c(QUEUE, 52)))),
    53: held, 54: held, 55: held, 64: held,
    56: seq(part(0, always(c(ANIM, 24), c(ACTION, 0)))),
    58: held_down, 59: held_down, 60: held_down, 61: held_down,
    62: seq(part(0, always(c(ANIM, 25)))),
}
laser = {
    0: seq(part(SEES, always(c(ANIM, 0), c(AIMSPEED, 2048))), part(SEES, when(SEES, c(EVENT, 501))), part(0, always(c(QUEUE, 1)))),
    1: seq(part(SEES, always(c(ANIM, 0), c(AIMSPEED, -2048))), part(SEES, when(SEES, c(EVENT, 501))), part(0, always(c(QUEUE, 0)))),
}
prop = {0: seq(part(0, always(c(ANIM, 0))), part(), part(0, always(c(QUEUE, 0))))}
camera = {5: seq(part(SEES, always(c(ANIM, 1))), part(SEES, when(SEES, c(EVENT, 503))), part(0, always(c(FACE, 2), c(QUEUE, 5))))}
empty = table(0, {})
scripts = (table(208, player) + table(65, enemy) + empty * 4 + table(2, laser) + empty * 4 + table(1, prop) + empty * 4
           + table(6, camera) + empty * 4)


# ---- 2D sprite layers (TileLayer): 8 layers, 3 the hit mark, 7 the footstep mark; the rest empty
def mark_layer(width, height, argb4444):
    pixels = b""
    left = width * height
    while left > 0:
        run = min(16, left)
        pixels += bytes([(run - 1) << 4 | 1 if run > 1 else 1])
        left -= run
    flags = 0x800 | 0x200 | 0x10
    out = u32(flags) + bytes([4]) + u16(len(pixels)) + bytes([1, 2]) + u16(0) + u16(argb4444) + pixels
    out += u16(1) + bytes([width, height])                     # one cell
    out += bytes([1, 2, 0]) + u16(2)                            # one frame of two records
    out += bytes([0, 0, 30, width // 2, height]) * 2            # cell 0, shown 10 frames each
    return out + u16(0)                                         # where cell 0 starts in the pixels


empty_layer = u32(0) + bytes([0, 0, 0]) + u16(0) + bytes([0, 0])
layers = [empty_layer] * 8
layers[3] = mark_layer(8, 8, 0xFF44)
layers[7] = mark_layer(6, 3, 0xFCCC)

os.makedirs(OUT, exist_ok=True)
for name, data in [("textures", textures_file), ("sprites", sprites_file), ("tileset", tileset), ("levels", levels_file),
                   ("scripts", scripts), ("layers", b"".join(layers))]:
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)
