// Shared logic of the bundled pages. The Java side hands data and actions in through the
// bridges ViewData, ViewController and MTelGPS; records are joined by "||", fields by "|".

var CARDS = [
  '1|Rewards Card|Points on every purchase|0.004',
  '2|Cash Back Card|Cash back on dining|0.01',
  '3|Platinum Card|Rebates on overseas spending|0.006',
  '4|Travel Card|Air miles on every purchase|0.005',
  '5|Gold Card|Rebates on online shopping|0.008'
];

function zh() { return ViewController.getLang() == 'zh'; }
function fields(record) { return record.split('|'); }
function nameOf(record) { return fields(record)[zh() ? 3 : 2]; }
function addressOf(record) { return fields(record)[zh() ? 12 : 11]; }

// The records of a list, without its "0|1|<count>" header.
function records(list) {
  return (list || '').split('||').filter(function (r) { return fields(r).length > 20; });
}

function el(tag, text, onclick) {
  var e = document.createElement(tag);
  if (text != null) e.textContent = text;
  if (onclick) { e.onclick = onclick; e.style.cursor = 'pointer'; }
  return e;
}

function show() {
  var box = document.getElementById('content');
  box.innerHTML = '';
  for (var i = 0; i < arguments.length; i++) box.appendChild(arguments[i]);
}

function recordList(recs, onTap) {
  var ul = el('ul');
  recs.forEach(function (r) {
    var li = el('li', null, function () { onTap(r); });
    li.appendChild(el('b', nameOf(r)));
    li.appendChild(el('div', addressOf(r)));
    ul.appendChild(li);
  });
  return ul;
}

// The promotions without the branches.
function offerRecords() {
  return records(ViewData.getPromotionListAPI(null, null)).filter(function (r) { return fields(r)[0] != 'Branch'; });
}

function withHeader(recs) { return '0|1|' + recs.length + '||' + recs.join('||') + '||'; }

function hotPicks() {
  var list = ViewData.isHotPickFromApp() ? ViewData.getHotPickData() : '';
  show(recordList(records(list), function (r) { ViewController.showHotPickDetail(r, list); }));
}

function promotions() {
  var cats = [];
  offerRecords().forEach(function (r) {
    var cat = fields(r)[0];
    if (cats.indexOf(cat) < 0) cats.push(cat);
  });
  var menu = el('div');
  cats.forEach(function (cat) {
    menu.appendChild(el('button', cat, function () {
      var list = ViewData.getPromotionListAPI(cat, null);
      show(menu, recordList(records(list), function (r) { ViewController.showOffersDetail(r, list); }));
    }));
  });
  menu.appendChild(el('button', zh() ? '附近' : 'Near me', nearMe));
  function nearMe() {
    var lat = MTelGPS.getLat(), lon = MTelGPS.getLon();
    var recs = offerRecords();
    function distance(r) {
      var f = fields(r), dLat = f[15] - lat, dLon = (f[14] - lon) * Math.cos(lat * Math.PI / 180);
      return dLat * dLat + dLon * dLon;
    }
    recs.sort(function (a, b) { return distance(a) - distance(b); });
    var list = withHeader(recs);
    show(menu, recordList(recs, function (r) { ViewController.showNearByDetail(r, list); }));
  }
  show(menu);
}

function cardBenefits() {
  var ul = el('ul');
  CARDS.forEach(function (card) {
    var f = fields(card), li = el('li', null, function () { ViewController.showCardOfferDetail(card); });
    li.appendChild(el('b', f[1]));
    li.appendChild(el('div', f[2]));
    ul.appendChild(li);
  });
  show(ul);
}

function otherProducts() {
  var links = [['Personal Loans', 'http://content.example/loans'], ['Insurance', 'http://content.example/insurance'],
    ['Mortgages', 'http://content.example/mortgages']];
  show.apply(null, links.map(function (l) {
    return el('p', l[0], function () { ViewController.openURL(l[1]); });
  }));
}

function applyButtons() {
  return [el('button', 'Call', function () { ViewController.callPhone('2860 0333'); }),
    el('button', 'E-mail', function () {
      ViewController.sendEMail('cards@content.example', 'Credit card enquiry', 'Please contact me.');
    }),
    el('button', 'SMS', function () { ViewController.sendSMS('60000333', 'CARD'); })];
}

function contactUs() { show.apply(null, applyButtons()); }

function calculator(card) {
  var f = fields(card), input = el('input'), result = el('p');
  input.type = 'number';
  input.oninput = function () {
    result.textContent = 'Yearly rebate: ' + (input.value * 12 * f[3]).toFixed(2);
  };
  return [el('h3', f[1]), el('label', 'Monthly spending'), input, result];
}

function showCalculators(i) { show.apply(null, calculator(CARDS[i])); }

function showCardOfferDetails1(card) {
  ViewController.clearBackOverride();
  var f = fields(card);
  show(el('h3', f[1]), el('p', f[2]));
}

function showCardOfferDetails2(card) {
  ViewController.setBackToSection1();
  show.apply(null, calculator(card));
}

function showCardOfferDetails3(card) {
  ViewController.setBackToSection1();
  var recs = offerRecords();
  show(recordList(recs, function (r) {
    ViewController.showCardPromotionDetail(fields(card)[0], String(recs.indexOf(r)), r);
  }));
}

function showCardOfferDetails4(card) {
  ViewController.setBackToSection1();
  show.apply(null, applyButtons());
}

var detailKind = '';
function detailMap(kind) { detailKind = kind; reloaddata(); }

function reloaddata() {
  var r = ViewData.get('offerdata');
  show(el('b', nameOf(r)), el('div', addressOf(r)), el('button', zh() ? '詳情' : 'Details', function () {
    if (fields(r)[0] == 'Branch') ViewController.showBranchDetail2(r);
    else ViewController['show' + detailKind + 'Detail2'](r);
  }));
}

function detail2() {
  var f = fields(ViewData.get('offerdata'));
  var name = zh() ? 3 : 2, address = zh() ? 12 : 11;
  var other = f.filter(function (v, i) { return i != 2 && i != 3 && i != 11 && i != 12 && i != 14 && i != 15 && v != '-'; });
  show.apply(null, [el('h3', f[name]), el('p', f[address])].concat(other.map(function (v) { return el('p', v); })));
}
