// assets/index.html의 스크립트를 그대로 불러와 게임 규칙을 확인한다(DOM과 셸 브릿지는 가짜).
const { test } = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');

const html = fs.readFileSync(path.join(__dirname, '../../main/assets/index.html'), 'utf8');
const script = html.match(/<script>([\s\S]*)<\/script>/)[1];

// 어떤 속성이나 호출에도 응답하는 가짜 DOM 요소.
function fake() {
  const target = function () {};
  return new Proxy(target, {
    get: (t, k) => (k === Symbol.toPrimitive ? () => '' : k in t ? t[k] : (t[k] = fake())),
    apply: () => fake(),
  });
}

function page(saved = '') {
  const saves = [];
  const sent = [];
  const ctx = vm.createContext({
    document: fake(),
    AndroidOmok: { load: () => saved, save: (s) => saves.push(s), version: () => '1.3' },
    AndroidSound: { playStone() {}, setSound() {}, isSound: () => true, setBgm() {}, isBgm: () => true },
    AndroidHaptic: { vibrate() {}, setEnabled() {}, isEnabled: () => true },
    AndroidGuide: { openBrand() {}, openGuide() {} },
    AndroidNet: { connect() {}, send: (s) => sent.push(s), close() {}, state: () => 'disconnected', broker: () => 'x:1' },
  });
  ctx.window = ctx;
  vm.runInContext(script, ctx);
  return { ctx, saves, sent };
}

test('흑부터 번갈아 두고, 둔 자리는 거절하며, 매 수를 저장한다', () => {
  const { ctx, saves } = page();
  assert.strictEqual(ctx.game.turn, 1);
  assert.ok(ctx.place(7, 7));
  assert.strictEqual(ctx.game.board[7 * 15 + 7], 1);
  assert.strictEqual(ctx.game.turn, 2);
  assert.strictEqual(ctx.place(7, 7), false);
  assert.strictEqual(ctx.game.turn, 2);
  assert.strictEqual(JSON.parse(saves[saves.length - 1]).turn, 2);
});

test('다섯 이상 이어지면 이기고 게임이 끝난다', () => {
  const { ctx } = page();
  // 흑은 대각선, 백은 맨 윗줄
  for (let i = 0; i < 4; i++) { ctx.place(i + 2, i + 2); ctx.place(i, 0); }
  assert.strictEqual(ctx.game.winner, 0);
  ctx.place(6, 6);
  assert.strictEqual(ctx.game.winner, 1);
  assert.strictEqual(ctx.place(10, 10), false);
});

test('저장된 JSON에서 판과 설정을 복원한다', () => {
  const board = Array(225).fill(0);
  board[0] = 1;
  const { ctx } = page(JSON.stringify({ board, turn: 2, winner: 0, sound: false, bgm: false, vibe: true }));
  assert.strictEqual(ctx.game.board[0], 1);
  assert.strictEqual(ctx.game.turn, 2);
  assert.strictEqual(ctx.prefs.sound, false);
  assert.strictEqual(ctx.prefs.bgm, false);
});

test('상대 수는 적용하고 자기 에코는 무시한다', () => {
  const { ctx, sent } = page();
  ctx.play(3, 3);
  const echo = JSON.parse(sent[0]);
  assert.deepStrictEqual([echo.x, echo.y], [3, 3]);
  ctx.OmokNet.onMessage(JSON.stringify({ ...echo, x: 5, y: 5 }));
  assert.strictEqual(ctx.game.board[5 * 15 + 5], 0);
  assert.strictEqual(ctx.game.turn, 2);
  ctx.OmokNet.onMessage(JSON.stringify({ t: 'move', x: 4, y: 4, from: 'other' }));
  assert.strictEqual(ctx.game.board[4 * 15 + 4], 2);
  assert.strictEqual(ctx.game.turn, 1);
});
